package com.syvemex.shellapp

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Runs the PHP built-in web server on localhost:port with docRoot as its document root. Here
 * `php` is Debian's php-cli found on the PATH, standing in for the PHP runtime that a device
 * build would bundle.
 */
class PhpServerHelper(private val port: Int, private val docRoot: File) {
    private var process: Process? = null

    /** Starts the server and returns once its port answers. */
    @Throws(IOException::class)
    fun startServer() {
        val started = ProcessBuilder("php", "-S", "localhost:$port", "-t", docRoot.path)
            .redirectErrorStream(true)
            .redirectOutput(File("/dev/null"))
            .start()
        process = started
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            try {
                Socket("localhost", port).close()
                return
            } catch (e: IOException) {
                if (!started.isAlive || System.currentTimeMillis() > deadline) {
                    stopServer()
                    throw IOException("PHP server did not start on port $port", e)
                }
                Thread.sleep(50)
            }
        }
    }

    /** Ends the server process and waits for it. */
    fun stopServer() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}
