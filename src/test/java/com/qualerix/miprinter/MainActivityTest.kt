package com.qualerix.miprinter

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    @Test
    fun startsWithEmptyStateWhenNoPhotos() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        assertEquals(View.VISIBLE, activity.requireViewById<TextView>(R.id.tvEmptyState).visibility)
    }

    @Test
    fun showsPreviewOfCurrentPhoto() {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        dir.mkdirs()
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 200) bmp.setPixel(x, y, Color.rgb(x % 256, (x * y) % 256, y))
        File(dir, "a.jpg").outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3000)
        assertNotNull(activity.requireViewById<ImageView>(R.id.ivPreview).drawable)
    }
}
