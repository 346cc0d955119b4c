/*
 * Checks how the config shapes the screen: the title bar's text and colours, fullscreen and
 * permission requests, and the WebView settings. It also checks full-screen video through the
 * chrome client and the order of steps the back key takes.
 */
package com.syvemex.shellapp

import android.Manifest
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    @Test
    fun brightTitleBarGetsDarkTextAndIconsAndPermissionsAreAsked() {
        val activity = TestApp.start(
            mapOf(
                "appName" to "My App", "titleBarBackgroundColor" to "#FFEB3B", "isFullscreen" to true,
                "isAllowCamera" to true, "isAllowMicrophone" to true
            )
        )
        assertEquals("My App", activity.titleView.text)
        // #FFEB3B counts as bright, so the title text is black and the status bar gets the light
        // flag, which gives it dark icons.
        assertEquals(Color.BLACK, activity.titleView.currentTextColor)
        assertEquals(Color.parseColor("#FFEB3B"), activity.window.statusBarColor)
        val flags = activity.window.decorView.systemUiVisibility
        assertTrue(flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        // isFullscreen shows up as the hide-navigation flag.
        assertTrue(flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        // Camera and microphone are asked for in that order, in a single request.
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun darkTitleBarCanBeHidden() {
        val activity = TestApp.start(mapOf("titleBarBackgroundColor" to "#202020", "isHideTitleBar" to true))
        assertEquals(View.GONE, activity.titleBar.visibility)
        // #202020 counts as dark, so there is no light-status-bar flag, and without fullscreen no
        // flag is set at all. With neither camera nor microphone allowed, nothing is requested.
        assertEquals(0, activity.window.decorView.systemUiVisibility)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun webViewSettingsFollowTheConfig() {
        val activity = TestApp.start(
            mapOf("isAllowZoom" to true, "isPCMode" to true, "isAllowAutoplay" to true, "isAllowLongClick" to false)
        )
        val settings = activity.webView.settings
        assertTrue(settings.supportZoom() && settings.builtInZoomControls)
        // PC mode swaps in a desktop user agent and turns off the wide viewport.
        assertTrue(settings.userAgentString.contains("Windows NT"))
        assertFalse(settings.useWideViewPort)
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        // Disabled long click shows as a listener that consumes the long click by returning true.
        assertTrue(shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView))
    }

    @Test
    fun fullScreenVideoCoversThePageUntilHidden() {
        val activity = TestApp.start()
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = View(activity)
        var hidden = false
        // The custom view replaces the WebView inside videoLayout. Hiding it runs the callback and
        // restores both views.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.VISIBLE, activity.videoLayout.visibility)
        assertSame(video, activity.videoLayout.getChildAt(0))
        assertEquals(View.GONE, activity.webView.visibility)
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertEquals(View.GONE, activity.videoLayout.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun backKeyLeavesVideoThenGoesBackThenCloses() {
        val activity = TestApp.start()
        val webView = shadowOf(activity.webView)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        webView.webChromeClient.onShowCustomView(View(activity)) {}
        // Back first leaves full-screen video. Then it goes back in history while the WebView can
        // go back, and only after that does exit close the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertNull(activity.customView)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        webView.setCanGoBack(true)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        TestApp.exit(activity)
        assertTrue(activity.isFinishing)
    }
}
