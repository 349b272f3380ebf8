package com.qualerix.miprinter

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.qualerix.miprinter.stubs.warmUpNativeDecoder
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (advancing its clock by [stepMs] a round) until [done] holds. */
internal fun idleUntil(timeoutMs: Long = 30_000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** A JPEG with a colour pattern of its own per [seed], in the folder the app loads photos from. */
internal fun writePhoto(name: String, seed: Int = 0, w: Int = 300, h: Int = 200): File {
    val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
    dir.mkdirs()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    for (x in 0 until w) for (y in 0 until h) bmp.setPixel(x, y, Color.rgb((x + seed * 90) % 256, (x * y) % 256, y % 256))
    return File(dir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
}

internal fun startActivity(): MainActivity {
    warmUpNativeDecoder()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

internal fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

/** Taps the dock control whose label starts with [label]. */
internal fun MainActivity.tap(label: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.first { it.hasOnClickListeners() }.performClick()
}
