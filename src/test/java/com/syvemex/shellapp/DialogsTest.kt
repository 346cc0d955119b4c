/*
 * Exercises the activity's WebChromeClient: JavaScript alert, confirm and prompt dialogs, media
 * permission requests judged by origin, and the file chooser. Each test starts MainActivity
 * through TestApp and calls the chrome client's callbacks directly. It then answers the resulting
 * AlertDialog by pressing its buttons and records what the page would be told.
 */
package com.syvemex.shellapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.EditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Idling the main looper runs whatever the button click posted, so the answer has reached its
     * result before the next assertion.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alertConfirmAndPromptAnswerThePage() {
        val activity = TestApp.start()
        val webView = activity.webView
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<String>()
        // Each completed result is recorded as its flag followed by its prompt text. The alert
        // adds "true null" and the prompt adds "true Ann"; the cancelled confirm is checked
        // through its shadow instead.
        fun result() = JsPromptResult { answers += "${it.result} ${(it as JsPromptResult).stringResult}" }

        chrome.onJsAlert(webView, "file:///", "Hello", result())
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val confirm = result()
        chrome.onJsConfirm(webView, "file:///", "Sure?", confirm)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
        chrome.onJsPrompt(webView, "file:///", "Name?", "", result())
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Ann")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("true null", "true Ann"), answers)
    }

    @Test
    fun ownOriginIsGrantedAndAnotherOriginAsked() {
        val activity = TestApp.start(mapOf("PHPPort" to 8123))
        val chrome = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<String>()
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += "grant $origin" }
            override fun deny() { answers += "deny $origin" }
        }
        // The file origin and localhost on PHPPort are granted at once, with no dialog. localhost
        // on port 9 is another origin, so it waits for a dialog instead.
        chrome.onPermissionRequest(request("file:///"))
        chrome.onPermissionRequest(request("http://localhost:8123"))
        chrome.onPermissionRequest(request("http://localhost:9"))
        assertEquals(listOf("grant file:///", "grant http://localhost:8123"), answers)
        // The negative button on the pending dialog denies localhost:9. The next outside origin is
        // then granted through the positive button.
        click(AlertDialog.BUTTON_NEGATIVE)
        chrome.onPermissionRequest(request("https://example.org"))
        click(AlertDialog.BUTTON_POSITIVE)
        // drop(2) skips the two grants that needed no dialog.
        assertEquals(listOf("deny http://localhost:9", "grant https://example.org"), answers.drop(2))
    }

    @Test
    fun fileChooserPassesPickedFilesOrNull() {
        val activity = TestApp.start()
        val chrome = shadowOf(activity.webView).webChromeClient
        val picked = mutableListOf<List<Uri>?>()
        // FileChooserParams is abstract, so a minimal open-multiple instance is built here. Its
        // createIntent supplies the intent that the activity wraps in a chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        fun choose(): Intent {
            chrome.onShowFileChooser(activity.webView, { picked += it?.toList() }, params)
            // Each request is expected to launch an activity for a result. The launched intent is
            // returned so that the result can be matched to it.
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val a = Uri.parse("content://files/a.txt")
        val b = Uri.parse("content://files/b.txt")

        val chooser = choose()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A single pick comes back in the intent's data and several picks in its clipData. A
        // cancel with no intent hands the page null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        val both = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, both)
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a), listOf(a, b), null), picked)
    }
}
