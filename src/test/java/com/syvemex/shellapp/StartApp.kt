package com.syvemex.shellapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.net.URL

/**
 * The README's start, not part of the test suite (run by name): MainActivity under Robolectric
 * with the shipped assets, printing the title and the page that the WebView was given.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = TestApp.start()
        val webView = shadowOf(activity.webView)
        val page = webView.lastLoadDataWithBaseURL
        println("Title: " + activity.titleView.text)
        if (page != null) {
            println("Page: " + page.baseUrl + "\n" + page.data)
        } else {
            println("Page: " + webView.lastLoadedUrl + "\n" + URL(webView.lastLoadedUrl).readText())
        }
        TestApp.exit(activity)
    }
}
