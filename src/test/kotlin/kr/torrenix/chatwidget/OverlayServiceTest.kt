package kr.torrenix.chatwidget

import android.graphics.Point
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OverlayServiceTest : RunningWidget() {
    private fun screenHeight() = Point().also { app.getSystemService(WindowManager::class.java).defaultDisplay.getRealSize(it) }.y

    @Test
    fun startPutsTheTabAtTheStoredPlaceAndStopRemovesTheWindows() {
        Prefs.set(app, Prefs.SIDE, Prefs.LEFT)
        Prefs.set(app, Prefs.Y_RATIO, 0.25f)
        assertFalse(OverlayService.running.value)
        assertEquals(2, widget.overlays().size)
        assertTrue(OverlayService.running.value)
        assertEquals(Gravity.LEFT or Gravity.TOP, widget.tab.lp.gravity)
        assertEquals((0.25f * (screenHeight() - widget.tab.lp.height)).toInt(), widget.tab.lp.y)
        widget.controller.destroy()
        assertEquals(0, widget.overlays().size)
        assertFalse(OverlayService.running.value)
    }

    @Test
    fun notificationActionsHideShowAndTurnOff() {
        widget.tap()
        val n = shadowOf(widget.controller.get()).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        fun action(i: Int) {
            widget.controller.withIntent(shadowOf(n.actions[i].actionIntent).savedIntent).startCommand(0, 2)
            idle()
        }
        action(0)
        assertFalse(widget.expanded)
        assertEquals(listOf(widget.panel), widget.overlays())
        action(0)
        assertEquals(2, widget.overlays().size)
        assertEquals(View.VISIBLE, widget.tab.visibility)
        action(1)
        assertTrue(shadowOf(widget.controller.get()).isStoppedBySelf)
    }

    @Test
    fun tabTapOpensThePanelAndVerticalDragStoresTheHeight() {
        widget.tap()
        assertTrue(widget.expanded)
        assertEquals(View.GONE, widget.tab.visibility)
        widget.post("""{"type":"collapse"}""")
        assertFalse(widget.expanded)
        assertEquals(View.VISIBLE, widget.tab.visibility)

        val tab = widget.tab
        touch(tab, MotionEvent.ACTION_DOWN, 5f, 100f)
        touch(tab, MotionEvent.ACTION_MOVE, 5f, 250f)
        touch(tab, MotionEvent.ACTION_UP, 5f, 250f)
        assertTrue(tab.lp.y > 0)
        assertEquals(tab.lp.y.toFloat() / (screenHeight() - tab.lp.height), Prefs.get(app, Prefs.Y_RATIO, -1f), 0.001f)
        assertFalse(widget.expanded)
    }

    @Test
    fun onlyAnInwardSwipeOpensOnEitherSide() {
        fun swipe(dx: Float): Boolean {
            touch(widget.tab, MotionEvent.ACTION_DOWN, 100f, 200f)
            touch(widget.tab, MotionEvent.ACTION_MOVE, 100f + dx, 200f)
            touch(widget.tab, MotionEvent.ACTION_UP, 100f + dx, 200f)
            idle()
            return widget.expanded.also { widget.post("""{"type":"collapse"}""") }
        }
        assertFalse(swipe(100f))
        assertTrue(swipe(-100f))
        widget.post("""{"type":"setSetting","key":"side","value":"left"}""")
        assertFalse(swipe(-100f))
        assertTrue(swipe(100f))
    }
}
