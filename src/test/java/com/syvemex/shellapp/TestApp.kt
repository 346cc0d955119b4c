/*
 * Starts MainActivity under Robolectric with a per-test config and optional page files. start
 * reads the shipped app-config.json and lays the given keys over it. It zips that config, plus an
 * optional res.zip, into a temporary archive and adds the archive as an asset path before building
 * the activity. exit presses back and idles the main looper until the activity is finishing.
 */
package com.syvemex.shellapp

import android.content.res.AssetManager
import android.os.Looper
import android.view.KeyEvent

import com.google.gson.Gson
import com.google.gson.JsonParser

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Starts MainActivity as its host does, optionally with test assets laid over the shipped ones. */
object TestApp {

    /**
     * Builds an in-memory zip with one entry per map key, each holding that key's bytes.
     */
    fun zip(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, data) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** [config] overrides keys of the shipped app-config.json; [files] (name to text) replace res.zip. */
    fun start(config: Map<String, Any> = emptyMap(), files: Map<String, String>? = null): MainActivity {
        val assets = RuntimeEnvironment.getApplication().assets
        val json = JsonParser.parseReader(InputStreamReader(assets.open("app-config.json"))).asJsonObject
        // Gson turns each value into JSON, so 8123 becomes a number and true a boolean. An
        // existing key is replaced.
        config.forEach { (key, value) -> json.add(key, Gson().toJsonTree(value)) }
        val overlay = mutableMapOf("assets/app-config.json" to json.toString().toByteArray())
        if (files != null) overlay["assets/res.zip"] = zip(files.mapValues { it.value.toByteArray() })
        val apk = File.createTempFile("overlay", ".zip").apply { writeBytes(zip(overlay)) }
        // addAssetPath is not public, so it is called by reflection. The tests rely on the
        // archive's assets/ entries being read instead of the shipped ones.
        ReflectionHelpers.callInstanceMethod<Any>(
            assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String::class.java, apk.path)
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Presses back until the activity has closed, as the app's exit does it (PHP server stopped). */
    fun exit(activity: MainActivity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Waits up to 10 seconds, idling the main looper every 20 ms. This lets work posted during
        // exit run until the activity is finishing.
        val deadline = System.currentTimeMillis() + 10000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
