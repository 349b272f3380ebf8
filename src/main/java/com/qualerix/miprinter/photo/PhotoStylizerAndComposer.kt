package com.qualerix.miprinter.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * 把一张照片按 [PrintRenderOptions] 渲染成 ZINK 2×3 相纸上的成品：
 * 先上画面风格（PhotoStyle），再排进纸面（PaperLayout），最后盖水印（WatermarkStyle）。
 */
object PhotoStylizerAndComposer {

    /** 2×3 英寸 ZINK 相纸，竖版像素尺寸。 */
    const val PAPER_WIDTH = 640
    const val PAPER_HEIGHT = 960

    fun renderPrintJpeg(context: Context, item: PhotoItem, options: PrintRenderOptions): ByteArray {
        val paper = composePaper(context, item, options)
        val out = ByteArrayOutputStream()
        paper.compress(Bitmap.CompressFormat.JPEG, 92, out)
        paper.recycle()
        return out.toByteArray()
    }

    fun renderPreviewBitmap(
        context: Context,
        item: PhotoItem,
        options: PrintRenderOptions,
        sizePx: Int,
        luminance: Float,
        accentDim: Int
    ): Bitmap {
        val paper = composePaper(context, item, options)
        val scale = sizePx.toFloat() / max(paper.width, paper.height)
        val w = max(1, (paper.width * scale).toInt())
        val h = max(1, (paper.height * scale).toInt())
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // HUD 波导上整体压暗，避免白纸刺眼
        val dim = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setScale(luminance, luminance, luminance, 1f) })
        }
        canvas.drawBitmap(paper, null, Rect(0, 0, w, h), dim)
        paper.recycle()
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = accentDim
        }
        canvas.drawRect(1f, 1f, w - 1f, h - 1f, frame)
        return out
    }

    private fun composePaper(context: Context, item: PhotoItem, options: PrintRenderOptions): Bitmap {
        val src = decode(context, item)
        val styled = applyStyle(src, options.style)
        if (styled !== src) src.recycle()

        val paper = Bitmap.createBitmap(PAPER_WIDTH, PAPER_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(paper)
        canvas.drawColor(Color.WHITE)
        val photoRect = when (options.layout) {
            PaperLayout.POLAROID -> Rect(32, 32, PAPER_WIDTH - 32, PAPER_HEIGHT - 200)
            PaperLayout.COVER -> Rect(0, 0, PAPER_WIDTH, PAPER_HEIGHT)
            PaperLayout.BORDER -> Rect(48, 48, PAPER_WIDTH - 48, PAPER_HEIGHT - 48)
        }
        canvas.drawBitmap(styled, centerCrop(styled, photoRect), photoRect, Paint(Paint.FILTER_BITMAP_FLAG))
        styled.recycle()
        drawWatermark(canvas, item, options, photoRect)
        return paper
    }

    private fun decode(context: Context, item: PhotoItem): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openAndDecode(context, item, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("照片无法读取：${item.displayName}")
        }
        var sample = 1
        while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PAPER_WIDTH) sample *= 2
        return openAndDecode(context, item, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("照片无法解码：${item.displayName}")
    }

    private fun openAndDecode(context: Context, item: PhotoItem, opts: BitmapFactory.Options): Bitmap? {
        val path = item.filePath
        if (path != null && java.io.File(path).canRead()) return BitmapFactory.decodeFile(path, opts)
        return try {
            context.contentResolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            throw IOException("照片无法读取：${item.displayName}", e)
        }
    }

    /** 源图中与目标框同比例的居中区域。 */
    private fun centerCrop(src: Bitmap, dst: Rect): Rect {
        val dstRatio = dst.width().toFloat() / dst.height()
        val srcRatio = src.width.toFloat() / src.height
        return if (srcRatio > dstRatio) {
            val w = (src.height * dstRatio).toInt()
            val x = (src.width - w) / 2
            Rect(x, 0, x + w, src.height)
        } else {
            val h = (src.width / dstRatio).toInt()
            val y = (src.height - h) / 2
            Rect(0, y, src.width, y + h)
        }
    }

    private fun applyStyle(src: Bitmap, style: PhotoStyle): Bitmap = when (style) {
        PhotoStyle.ORIGINAL -> src
        // ZINK 相纸偏灰偏冷：提饱和、提对比、略加暖
        PhotoStyle.ZINK_ENHANCE -> filtered(src, ColorMatrix().apply {
            setSaturation(1.25f)
            postConcat(contrast(1.1f))
            postConcat(ColorMatrix().apply { setScale(1.04f, 1f, 0.96f, 1f) })
        })
        PhotoStyle.LEICA_BW -> filtered(src, ColorMatrix().apply {
            setSaturation(0f)
            postConcat(contrast(1.6f))
        })
        PhotoStyle.SKETCH -> sketch(src)
        PhotoStyle.INK_WASH -> inkWash(src)
    }

    private fun contrast(c: Float): ColorMatrix {
        val t = 128f * (1f - c)
        return ColorMatrix(floatArrayOf(
            c, 0f, 0f, 0f, t,
            0f, c, 0f, 0f, t,
            0f, 0f, c, 0f, t,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    private fun filtered(src: Bitmap, cm: ColorMatrix): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
        return out
    }

    private fun grayPixels(src: Bitmap): IntArray {
        val px = IntArray(src.width * src.height)
        src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
        for (i in px.indices) {
            val c = px[i]
            px[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        }
        return px
    }

    /** 盒式模糊（横竖各一遍），作用于灰度值数组。 */
    private fun boxBlur(v: IntArray, w: Int, h: Int, r: Int): IntArray {
        val tmp = IntArray(v.size)
        val out = IntArray(v.size)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var n = 0
            for (k in max(0, x - r)..min(w - 1, x + r)) { s += v[y * w + k]; n++ }
            tmp[y * w + x] = s / n
        }
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var n = 0
            for (k in max(0, y - r)..min(h - 1, y + r)) { s += tmp[k * w + x]; n++ }
            out[y * w + x] = s / n
        }
        return out
    }

    /** 铅笔素描：灰度与其反相模糊做颜色减淡，只留下线条。 */
    private fun sketch(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        val gray = grayPixels(src)
        val blurInv = boxBlur(IntArray(gray.size) { 255 - gray[it] }, w, h, max(2, w / 160))
        val px = IntArray(gray.size) {
            val d = min(255, gray[it] * 255 / max(1, 255 - blurInv[it]))
            Color.rgb(d, d, d)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 淡墨水墨：灰度晕开、分成几层墨色，落在米白宣纸色上。 */
    private fun inkWash(src: Bitmap): Bitmap {
        val w = src.width; val h = src.height
        val soft = boxBlur(grayPixels(src), w, h, max(1, w / 320))
        val paper = Color.rgb(244, 240, 230)
        val px = IntArray(soft.size) {
            val level = (soft[it] / 64) * 64 + 32              // 4 层墨色
            val ink = 1f - (level / 255f)                      // 墨的浓度
            val light = 0.35f + 0.65f * (1f - ink * 0.8f)
            Color.rgb(
                (Color.red(paper) * light).toInt(),
                (Color.green(paper) * light).toInt(),
                (Color.blue(paper) * light).toInt()
            )
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun drawWatermark(canvas: Canvas, item: PhotoItem, options: PrintRenderOptions, photo: Rect) {
        val wm = options.watermark
        if (wm == WatermarkStyle.NONE) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (wm == WatermarkStyle.FILM_DATE) {
            // 胶片相机式橙色日期印章，压在画面右下角
            paint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            paint.textSize = 30f
            paint.color = Color.rgb(255, 138, 60)
            paint.textAlign = Paint.Align.RIGHT
            paint.setShadowLayer(4f, 0f, 0f, Color.argb(160, 120, 30, 0))
            canvas.drawText(item.filmStampDate(), photo.right - 24f, photo.bottom - 24f, paint)
            return
        }
        val withDate = wm == WatermarkStyle.QUALERIX_DATE
        if (options.layout == PaperLayout.POLAROID) {
            // 拍立得下方白边：左侧品牌，右侧完整日期
            val baseline = photo.bottom + (PAPER_HEIGHT - photo.bottom) / 2f + 12f
            paint.color = Color.rgb(40, 40, 40)
            paint.textSize = 34f
            paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
            canvas.drawText("Qualerix", photo.left.toFloat(), baseline, paint)
            if (withDate) {
                paint.typeface = Typeface.DEFAULT
                paint.textSize = 24f
                paint.color = Color.rgb(110, 110, 110)
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(item.formattedDate(), photo.right.toFloat(), baseline, paint)
            }
        } else {
            // 画面内右下角白字，带阴影保证浅色背景上也可读
            paint.color = Color.WHITE
            paint.textSize = 26f
            paint.textAlign = Paint.Align.RIGHT
            paint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
            paint.setShadowLayer(3f, 1f, 1f, Color.argb(180, 0, 0, 0))
            val text = if (withDate) "Qualerix · ${item.shortDate()}" else "Qualerix"
            canvas.drawText(text, photo.right - 20f, photo.bottom - 20f, paint)
        }
    }
}
