/*
 * Runs the home page through a real PHP server. With withPHPEnv set, the activity starts the
 * server on PHPPort and loads the page by its http URL, and TestApp.exit must stop the server
 * again.
 */
package com.syvemex.shellapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PhpPageTest {

    @Test
    fun phpPageIsServedAndTheServerStopsOnExit() {
        // Binding port 0 and closing the socket gives a port that was free a moment ago for the
        // server to take.
        val port = ServerSocket(0).use { it.localPort }
        val activity = TestApp.start(
            mapOf("withPHPEnv" to true, "PHPPort" to port, "homePage" to "index.php"),
            mapOf("index.php" to "<?php echo 6 * 7;")
        )
        val url = shadowOf(activity.webView).lastLoadedUrl
        assertEquals("http://localhost:$port/index.php", url)
        // The page's PHP code really ran, because the echoed product comes back as 42.
        assertEquals("42", URL(url).readText())
        assertTrue(ServerVers.isRunningServer())

        TestApp.exit(activity)
        assertNull(ServerVers.getPhpServerHelper())
        assertFalse(ServerVers.isRunningServer())
        // Connecting fails once the server process has ended.
        assertThrows(IOException::class.java) { Socket("localhost", port).close() }
    }
}
