package kr.torrenix.chatwidget

import android.content.Intent
import android.view.Gravity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The home screen: its page, the widget toggle and the settings sheet. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val prefs = prefsRule(onboarded = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val web get() = rule.activity.window.decorView.findWebView()!!

    @Test
    fun failedPageShowsTheOfflineCardUntilRetry() {
        web.fail()
        rule.onNodeWithText("OFFLINE").assertIsDisplayed()
        rule.onNodeWithText("\ub2e4\uc2dc \uc2dc\ub3c4").performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        rule.onNodeWithText("OFFLINE").assertDoesNotExist()
    }

    @Test
    fun otherHostsOpenOutsideAndBackWalksThePageHistory() {
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("https://other.example/a")))
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/a", view.dataString)
        assertFalse(client.shouldOverrideUrlLoading(web, mainFrame("https://home.example/guide")))

        shadowOf(web).setCanGoBack(true)
        client.doUpdateVisitedHistory(web, "https://home.example/guide", false)
        rule.waitForIdle()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun widgetToggleStartsStopsOrGuides() {
        ShadowSettings.setCanDrawOverlays(true)
        rule.activityRule.scenario.resume()
        rule.onNodeWithText("OFF").performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(rule.activity).nextStartedService.component?.className)

        val widget = Widget()
        rule.onNodeWithText("ON").performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(rule.activity).nextStoppedService.component?.className)
        widget.controller.destroy()

        ShadowSettings.setCanDrawOverlays(false)
        rule.activityRule.scenario.resume()
        rule.onNodeWithText("OFF").performClick()
        rule.onNodeWithText("다른 앱 위에 표시").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun settingsSheetWarnsMovesTheWidgetAndShowsTheGuideAgain() {
        val widget = Widget()
        idle()
        rule.onNodeWithContentDescription("설정").performClick()
        rule.onNodeWithText(app.getString(R.string.perm_guide_desc)).assertIsDisplayed()
        rule.onNodeWithText("설정 열기").assertIsDisplayed()
        rule.onNodeWithText("왼쪽").performClick()
        assertEquals("left", Prefs.get(app, Prefs.SIDE, ""))
        assertEquals(Gravity.LEFT or Gravity.TOP, widget.tab.lp.gravity)
        assertEquals(Gravity.LEFT, widget.panelLp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        rule.onNodeWithText("권한 안내 다시 보기").performClick()
        ShadowSettings.setCanDrawOverlays(true)
        rule.activityRule.scenario.resume()
        // The guide's last step moves the running widget back to the right.
        listOf("시작", "다음", "건너뛰기", "다음", "오른쪽").forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(Gravity.RIGHT or Gravity.TOP, widget.tab.lp.gravity)
        widget.controller.destroy()
    }
}
