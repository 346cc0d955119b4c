/*
 * Covers MainActivity's page handling. This includes unpacking res.zip into files/res and loading
 * the home page from it, and the loading screen and error text driven by OnCreateWebViewClient. It
 * also covers which links stay inside the app, and pull-to-refresh. request and error are minimal
 * implementations of the WebView's types, so the client's callbacks can be called directly.
 */
package com.syvemex.shellapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageTest {

    /**
     * Only the URL and the main-frame flag matter to the client, and the main-frame flag defaults
     * to true.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun resZipIsUnpackedAfreshAndHomePageLoaded() {
        // A file left in res from earlier must be gone after start, which shows that the folder is
        // cleared before unzipping.
        val stale = File(RuntimeEnvironment.getApplication().filesDir, "res/old.html")
        stale.parentFile!!.mkdirs()
        stale.writeText("old")
        val activity = TestApp.start(
            mapOf("homePage" to "index.html"),
            mapOf("index.html" to "<p>home</p>", "sub/page.html" to "<p>page</p>")
        )
        val targetDir = File(activity.filesDir, "res")
        assertFalse(stale.exists())
        assertEquals("<p>page</p>", File(targetDir, "sub/page.html").readText())
        val page = shadowOf(activity.webView).lastLoadDataWithBaseURL
        // The home page is given as HTML with the res folder as its base URL, so relative links in
        // it resolve to the unpacked files.
        assertEquals("file://${targetDir.path}/", page.baseUrl)
        assertEquals("<p>home</p>", page.data)
    }

    @Test
    fun loadingScreenErrorTextAndOutsideLinks() {
        val activity = TestApp.start(mapOf("isShowLoadingUI" to true, "PHPPort" to 8123))
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        // The wait layout's second child is the TextView that shows load errors.
        val loadInfoText = activity.waitLayout.getChildAt(1) as TextView
        client.onPageStarted(webView, "file:///page", null)
        assertEquals(View.VISIBLE, activity.waitLayout.visibility)
        assertEquals(View.GONE, webView.visibility)
        client.onPageFinished(webView, "file:///page")
        assertEquals(View.GONE, activity.waitLayout.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        client.onPageStarted(webView, "http://nowhere.invalid/", null)
        // A failing image is not for the main frame, so the error text stays hidden.
        client.onReceivedError(webView, request("http://nowhere.invalid/img.png", false), error)
        assertEquals(View.GONE, loadInfoText.visibility)
        client.onReceivedError(webView, request("http://nowhere.invalid/"), error)
        // onPageFinished still arrives after the failed load. The error flag keeps the wait layout
        // up, with the spinner hidden and the error description shown.
        client.onPageFinished(webView, "http://nowhere.invalid/")
        assertEquals(View.VISIBLE, activity.waitLayout.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", loadInfoText.text.toString())

        // A file under files/res and localhost on PHPPort 8123 load in place and start nothing. A
        // file outside res, another host, and localhost on another port each go out as ACTION_VIEW
        // with the same URL.
        val appFile = "file://" + File(activity.filesDir, "res/sub/page.html").path
        assertFalse(client.shouldOverrideUrlLoading(webView, request(appFile)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8123/a.php")))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (outside in listOf("https://example.org/", "file:///etc/hosts", "http://localhost:9/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(outside)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(outside, intent.dataString)
        }
    }

    @Test
    fun swipeRefreshReloadsAndStopsWhenLoaded() {
        val activity = TestApp.start(mapOf("isAllowSwipeRefresh" to true))
        val layout = activity.swipeRefreshLayout!!
        layout.isRefreshing = true
        // The refresh listener is read from SwipeRefreshLayout's private field, so the swipe's
        // callback runs without a gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // A finished load turns the refresh spinner off.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "file:///page")
        assertFalse(layout.isRefreshing)
    }
}
