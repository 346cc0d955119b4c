/*
 * Checks that a crash on another thread is written to crash.log once and handed once to the
 * handler that was installed before the activities started.
 */
package com.syvemex.shellapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun uncaughtExceptionIsLoggedThenHandedOn() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val activity = TestApp.start()
            // A second start installs a second CrashHandler. Because it chains past the first
            // handler to the original one, the exception must still be logged and handed on only
            // once.
            TestApp.start()
            val boom = IllegalStateException("boom")
            Thread { throw boom }.apply { start() }.join()
            val log = File(activity.filesDir, "crash.log").readText()
            assertEquals(1, Regex("java.lang.IllegalStateException: boom").findAll(log).count())
            assertEquals(listOf<Throwable>(boom), handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
