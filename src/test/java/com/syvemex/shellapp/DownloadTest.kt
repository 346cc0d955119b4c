/*
 * Tests both paths of the WebView's download listener. A normal URL becomes a DownloadManager
 * request into the public Downloads folder, named from the Content-Disposition header. A blob URL
 * is read by injected script, which calls back downloadFileFromBase64; that method asks for a file
 * name in a dialog and then writes the bytes.
 */
package com.syvemex.shellapp

import android.app.AlertDialog
import android.app.DownloadManager
import android.os.Environment
import android.os.Looper
import android.widget.EditText

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun urlDownloadIsHandedToTheDownloadManager() {
        val activity = TestApp.start()
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "https://example.org/files/report", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://example.org/files/report", request.uri.toString())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The saved name comes from the filename in the header, report.pdf, not from the URL's
        // last segment, report.
        assertEquals(File(downloads, "report.pdf").path, request.destination.path)
    }

    @Test
    fun blobDownloadIsSavedUnderTheGivenName() {
        val activity = TestApp.start()
        val webView = shadowOf(activity.webView)
        webView.downloadListener.onDownloadStart("blob:file:///1234", "agent", "", "application/octet-stream", 5)
        // The system cannot fetch a blob URL itself, so the injected script reads the blob. It
        // passes Base64 text back through the Android interface, which is the activity itself.
        assertTrue(webView.lastEvaluatedJavascript.contains("Android.downloadFileFromBase64(base64data)"))
        assertSame(activity, webView.getJavascriptInterface("Android"))

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        fun save(data: String, name: String) {
            activity.downloadFileFromBase64(data)
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A blank name saves nothing, so the Downloads folder stays empty.
        save("SGVsbG8=", " ")
        assertEquals(0, downloads.list()!!.size)
        // The bytes asserted below show that only the part after ";base64," of a data URL was
        // decoded.
        save("data:image/png;base64,AAEC/w==", "pixel.png")
        assertArrayEquals(byteArrayOf(0, 1, 2, -1), File(downloads, "pixel.png").readBytes())
        // A name that contains a folder is refused. No subfolder is created, and the failure is
        // reported by a toast.
        save("SGVsbG8=", "docs/hello.txt")
        assertFalse(File(downloads, "docs").exists())
        assertEquals("Save failed.", ShadowToast.getTextOfLatestToast())
    }
}
