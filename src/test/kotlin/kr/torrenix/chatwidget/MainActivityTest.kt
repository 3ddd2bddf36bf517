package kr.torrenix.chatwidget

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kr.torrenix.chatwidget.data.Prefs
import kr.torrenix.chatwidget.overlay.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** A first start: onboarding, from step 0 to the widget's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule(order = 0)
    val prefs = prefsRule(onboarded = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsOnboardingAndStoredPrefsOutliveRecreation() {
        rule.onNodeWithText("시작").assertIsDisplayed()
        // The top bar and the intro card both show the app's name.
        rule.onAllNodesWithText(app.getString(R.string.app_name)).assertCountEquals(2)
        Prefs.set(app, Prefs.ONBOARDED, true)
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("위젯").assertIsDisplayed()
        assertEquals("https://home.example/", shadowOf(rule.activity.window.decorView.findWebView()).lastLoadedUrl)
    }

    @Test
    fun onboardingAsksForTheOverlayPermissionThenStartsTheWidget() {
        rule.onNodeWithText("시작").performClick()
        rule.onNodeWithText("설정 열기").performClick()
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:kr.torrenix.chatwidget", settings.dataString)
        rule.onNodeWithText("◀ 이전").performClick()
        rule.onNodeWithText("시작").performClick()

        ShadowSettings.setCanDrawOverlays(true)
        rule.activityRule.scenario.resume()
        rule.onNodeWithText("다음").performClick()
        rule.onNodeWithText("건너뛰기").performClick()
        rule.onNodeWithText("다음").performClick()
        ShadowSettings.setCanDrawOverlays(false)
        rule.activityRule.scenario.resume()
        rule.onNodeWithText("위젯 시작").assertIsNotEnabled()

        ShadowSettings.setCanDrawOverlays(true)
        rule.activityRule.scenario.resume()
        rule.onNodeWithText("왼쪽").performClick()
        rule.onNodeWithText("위젯 시작").performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(rule.activity).nextStartedService.component?.className)
        assertEquals("left", Prefs.get(app, Prefs.SIDE, ""))
        assertTrue(Prefs.get(app, Prefs.ONBOARDED, false))
        rule.onNodeWithText("위젯").assertIsDisplayed()
    }
}
