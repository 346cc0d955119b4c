package com.syvemex.shellapp

import android.content.Context

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Installs itself as the default uncaught-exception handler: the exception is appended to
 * crash.log in the app's files folder, then handed to the handler that was there before.
 */
class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {
    private val filesDir: File = context.filesDir

    // A new activity installs a new handler; it chains to the first handler, not to the old one.
    private val previous: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler().let { if (it is CrashHandler) it.previous else it }

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            val trace = StringWriter()
            e.printStackTrace(PrintWriter(trace))
            File(filesDir, "crash.log").appendText("${Date()} in thread ${thread.name}\n$trace\n")
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
        previous?.uncaughtException(thread, e)
    }
}
