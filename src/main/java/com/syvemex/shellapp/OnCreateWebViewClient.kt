/*
 * Drives what the activity shows around page loads and decides which links stay in the WebView.
 * onPageStarted clears the error flag and, when isLoadLoadingPopup is set, swaps the WebView for
 * the wait layout with its spinner. onPageFinished swaps back unless a main-frame error arrived in
 * between. onReceivedError keeps the wait layout up, with the error text in place of the spinner.
 * shouldOverrideUrlLoading keeps file URLs under targetDir and http URLs to localhost on PHPPort
 * inside the app; every other URL goes out as an ACTION_VIEW intent.
 */
package com.syvemex.shellapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.google.gson.JsonObject

import java.io.File

/**
 * Shows the activity's wait layout while a page loads (with isLoadLoadingPopup), the error text of
 * a failed main-frame load in loadInfoText, and hands links outside the app to the system.
 */
class OnCreateWebViewClient(
    private val activity: MainActivity,
    private val isLoadLoadingPopup: Boolean,
    private val loadInfoText: TextView,
    private val configAsJson: JsonObject,
    private val targetDir: File
) : WebViewClient() {
    /**
     * Set by a main-frame error and cleared at each page start. onPageFinished still runs after a
     * failed load, and this flag stops it from hiding the error text.
     */
    private var hasError = false

    /**
     * The two views exclude each other: true hides the WebView behind the wait layout, and false
     * does the reverse.
     */
    private fun showWaitLayout(show: Boolean) {
        activity.webView.visibility = if (show) View.GONE else View.VISIBLE
        activity.waitLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        hasError = false
        if (isLoadLoadingPopup) {
            activity.progressBar.visibility = View.VISIBLE
            loadInfoText.visibility = View.GONE
            showWaitLayout(true)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.swipeRefreshLayout?.isRefreshing = false
        if (!hasError) showWaitLayout(false)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Failed subresources such as images are ignored, so only a failure of the page itself
        // replaces the view with the error text.
        if (!request.isForMainFrame) return
        hasError = true
        activity.swipeRefreshLayout?.isRefreshing = false
        activity.progressBar.visibility = View.GONE
        loadInfoText.text = error.description
        loadInfoText.visibility = View.VISIBLE
        showWaitLayout(true)
    }

    private fun isAppUrl(uri: Uri): Boolean {
        if (uri.scheme == "file") return Utils.isInsideFolder(targetDir, File(uri.path ?: return false))
        return uri.scheme == "http" && uri.host == "localhost" &&
                uri.port == configAsJson.get("PHPPort").asInt
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the URL itself. The true below tells it the URL
        // was handled, even when no app could open it and the exception was only printed.
        if (isAppUrl(request.url)) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return true
    }
}
