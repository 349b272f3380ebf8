package com.qualerix.miprinter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.PrintRenderOptions
import com.qualerix.miprinter.photo.WatermarkStyle
import java.io.File
import java.io.IOException
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoStylizerAndComposerTest {
    private val activity = startActivity()
    private val photo = writePhoto("a.jpg").let {
        PhotoItem("a", Uri.fromFile(it), it.absolutePath, it.name, 1_700_000_000_000L)
    }

    private fun paper(style: PhotoStyle = PhotoStyle.ORIGINAL, layout: PaperLayout = PaperLayout.COVER,
                      watermark: WatermarkStyle = WatermarkStyle.NONE): Bitmap {
        val jpeg = activity.renderPrintJpegBytes(photo, PrintRenderOptions(style, layout, watermark))
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    private fun Bitmap.isGray() = (0 until width step 37).all { x ->
        (0 until height step 41).all { y ->
            val c = getPixel(x, y)
            abs(Color.red(c) - Color.green(c)) < 12 && abs(Color.green(c) - Color.blue(c)) < 12
        }
    }

    private fun Bitmap.isWhiteAt(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) > 245 && Color.blue(it) > 245 }

    @Test
    fun printJpegFillsThePaperAndDiffersPerStyle() {
        val papers = PhotoStyle.entries.associateWith { paper(it) }
        papers.values.forEach { assertEquals(640 to 960, it.width to it.height) }
        val all = papers.values.toList()
        for (i in all.indices) for (j in i + 1 until all.size) assertFalse(all[i].sameAs(all[j]))
        assertFalse(papers.getValue(PhotoStyle.ORIGINAL).isGray())
        assertTrue(papers.getValue(PhotoStyle.LEICA_BW).isGray())
        assertTrue(papers.getValue(PhotoStyle.SKETCH).isGray())
    }

    @Test
    fun layoutsLeaveTheirWhiteMargins() {
        val cover = paper(layout = PaperLayout.COVER)
        val polaroid = paper(layout = PaperLayout.POLAROID)
        val border = paper(layout = PaperLayout.BORDER)
        assertFalse(cover.isWhiteAt(10, 10) || cover.isWhiteAt(320, 900))
        assertTrue(polaroid.isWhiteAt(10, 10) && polaroid.isWhiteAt(320, 900) && !polaroid.isWhiteAt(320, 700))
        assertTrue(border.isWhiteAt(20, 480) && border.isWhiteAt(320, 930) && !border.isWhiteAt(320, 900))
    }

    @Test
    fun watermarksDrawOnlyWhatTheirNamesSay() {
        val none = paper(layout = PaperLayout.POLAROID)
        val marks = WatermarkStyle.entries.filter { it != WatermarkStyle.NONE }
            .map { paper(layout = PaperLayout.POLAROID, watermark = it) }
        marks.forEach { assertFalse(it.sameAs(none)) }
        assertFalse(marks[0].sameAs(marks[1]))
        assertFalse(marks[1].sameAs(marks[2]))
        // Watermarks stay at the bottom: the top half of the paper is untouched.
        val top = { b: Bitmap -> Bitmap.createBitmap(b, 0, 0, 640, 480) }
        assertTrue(marks.all { top(it).sameAs(top(none)) })
    }

    @Test
    fun previewIsScaledDimmedAndFramed() {
        val preview = activity.renderCurrentPhotoPreviewBitmap(photo, PrintRenderOptions(PhotoStyle.ORIGINAL,
            PaperLayout.POLAROID, WatermarkStyle.NONE))
        assertEquals(320, preview.height)
        assertEquals(activity.hudTheme.accentDim, preview.getPixel(1, 160))
        val paperWhite = preview.getPixel(preview.width / 2, 300)
        assertTrue(Color.red(paperWhite) < 255 * activity.hudTheme.previewLuminance + 3)
        assertEquals(180, activity.renderItemThumb(photo, PrintRenderOptions(PhotoStyle.ORIGINAL,
            PaperLayout.COVER, WatermarkStyle.NONE)).height)
    }

    @Test
    fun unreadablePhotoGivesAClearError() {
        val broken = File(photo.filePath!!).parentFile!!.resolve("broken.jpg").apply { writeText("not a photo") }
        val item = PhotoItem("b", Uri.fromFile(broken), broken.absolutePath, broken.name, 0L)
        val e = assertThrows(IOException::class.java) {
            activity.renderPrintJpegBytes(item, PrintRenderOptions(PhotoStyle.ORIGINAL, PaperLayout.COVER, WatermarkStyle.NONE))
        }
        assertEquals("照片无法读取：broken.jpg", e.message)
    }
}
