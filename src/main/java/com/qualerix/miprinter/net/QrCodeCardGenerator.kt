/*
 * Encodes a URL into a QR bitmap with ZXing, draws a fixed 1080×1440 poster around a larger copy
 * of that code, and saves the poster as a JPEG under DCIM/Camera. savePosterToGalleryIfNeeded is
 * the entry point: it renders the poster, writes it, recycles it, and then records the URL. Before
 * each write, earlier posters are deleted by matching the shared file-name suffix, so only the
 * newest one stays. The lastSavedUrl field lets repeat calls for the same URL skip all of this
 * work.
 */
package com.qualerix.miprinter.net

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 生成 HUD 常驻二维码 + 扫码后引导海报图（写入相册）。
 */
object QrCodeCardGenerator {

    /**
     * ZXing may return a matrix larger than sizePx when the code needs more modules than the
     * requested size can hold, so the bitmap takes the matrix size rather than sizePx.
     */
    fun generateHudQrBitmap(
        url: String,
        sizePx: Int = 148,
        fgColor: Int = 0xFF000000.toInt(),
        bgColor: Int = Color.parseColor("#E8FFF1"),
    ): Bitmap {
        // Level M error correction with a quiet zone of 2 modules; UTF-8 lets non-ASCII URLs
        // encode.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val bits = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = bits.width
        val h = bits.height
        // The buffer is row-major, so the index is y*w + x; for example, pixel (3,1) in a 148-wide
        // matrix lands at 151.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val off = y * w
            for (x in 0 until w) {
                pixels[off + x] = if (bits.get(x, y)) fgColor else bgColor
            }
        }
        // A stride of w matches the row layout filled above, so each matrix row maps onto one
        // bitmap row.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    }

    /** 引导海报文件名统一尾缀，用于识别并清理旧海报。 */
    private const val POSTER_SUFFIX = "-99-P0-0.jpg"

    /**
     * This is set only after a successful write, so a failed save is retried on the next call. The
     * value lives only in memory and is lost when the process ends.
     */
    @Volatile
    private var lastSavedUrl: String? = null

    /**
     * 生成**手机端引导海报**（含大二维码 + 3 步操作说明）→ 写入 DCIM/Camera。
     * 文件名带 `-99-P0-0.jpg` 尾缀。
     * 同一 URL 已保存过则直接返回 true；保存成功才更新 lastSavedUrl，失败返回 false。
     */
    fun savePosterToGalleryIfNeeded(context: Context, url: String): Boolean {
        // For an already saved URL this returns true without rendering or touching storage.
        if (url == lastSavedUrl) return true
        return try {
            val bmp = renderPhonePosterBitmap(url)
            val saved = writePosterToMediaStore(context, bmp)
            // The poster bitmap is no longer needed once it has been compressed to storage.
            bmp.recycle()
            if (saved) lastSavedUrl = url
            saved
        } catch (e: Exception) {
            // Any exception from rendering or writing yields false and leaves lastSavedUrl
            // unchanged.
            false
        }
    }

    /**
     * 绘制 1080×1440 的手机端引导海报：
     *  - 顶部绿色条 + 标题、副标题
     *  - 中央大二维码（640px）及其下方 URL
     *  - 下方 3 行步骤说明 + 底部小贴士
     */
    private fun renderPhonePosterBitmap(url: String): Bitmap {
        val w = 1080
        val h = 1440
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        // 顶部 accent 条
        val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#18B862")
        }
        canvas.drawRect(0f, 0f, w.toFloat(), 24f, accent)

        // 大标题
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#111827")
            textSize = 64f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("米家直印 · 手机扫码传图", w / 2f, 140f, title)

        // 副标题
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#4B5563")
            textSize = 36f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("支持 iPhone / 安卓 / 鸿蒙，全平台通用", w / 2f, 206f, sub)

        // 中央大二维码（640×640）
        val qrSize = 640
        // (1080 - 640) / 2 = 220, which centres the code horizontally.
        val qrLeft = (w - qrSize) / 2f
        val qrTop = 264f
        // 绿色圆角描边，让二维码更聚焦
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            this.color = Color.parseColor("#18B862")
        }
        // The frame sits 24px outside the code, spanning x 196–884 and y 240–928.
        canvas.drawRoundRect(
            RectF(qrLeft - 24, qrTop - 24, qrLeft + qrSize + 24, qrTop + qrSize + 24),
            36f, 36f, card,
        )
        // A white background is used here instead of the light-green default meant for the HUD.
        val qr = generateHudQrBitmap(url, sizePx = qrSize, fgColor = 0xFF000000.toInt(), bgColor = 0xFFFFFFFF.toInt())
        canvas.drawBitmap(qr, qrLeft, qrTop, null)
        qr.recycle()

        // 二维码下方 URL 文字（大字，便于用户核对）
        val urlPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#0F7A41")
            textSize = 40f
            typeface = Typeface.MONOSPACE
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        // The baseline is 264 + 640 + 96 = 1000; the text is drawn on one line and is not wrapped.
        canvas.drawText(url, w / 2f, qrTop + qrSize + 96f, urlPaint)

        // 3 步操作说明
        val stepPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#1F2937")
            textSize = 38f
            textAlign = Paint.Align.LEFT
        }
        // The step baselines fall at 1094, 1162 and 1230.
        var stepY = qrTop + qrSize + 190f
        val stepX = 110f
        listOf(
            "1. 打开眼镜「米家直印」，点一下「收图」",
            "2. 手机长按识别上方二维码（或微信扫一扫）",
            "3. 选 1 张或多张照片，点「发给眼镜打印」",
        ).forEach { line ->
            canvas.drawText(line, stepX, stepY, stepPaint)
            stepY += 68f
        }

        // 底部居中小贴士
        val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#6B7280")
            textSize = 31f
            textAlign = Paint.Align.CENTER
        }
        // The baseline is 1440 - 70 = 1370.
        canvas.drawText(
            "小贴士：在浏览器里可「添加到桌面」，以后点图标直接传图！",
            w / 2f, h - 70f, hint,
        )
        return bmp
    }

    /**
     * 把引导海报位图写入 DCIM/Camera，文件名 `img-<ts>-99-P0-0.jpg`。
     * 只保留一张（先删除所有 `-99-P0-0.jpg` 旧文件再写），避免相册堆积。
     */
    private fun writePosterToMediaStore(context: Context, bmp: Bitmap): Boolean {
        val resolver = context.contentResolver
        // The stamp has one-second resolution and uses Locale.US so its digits stay ASCII.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val fileName = "img-$stamp$POSTER_SUFFIX"
        // From Android Q onward the file goes through MediaStore with RELATIVE_PATH; earlier
        // versions write to the public directory directly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 先清理旧 QR 引导海报
            try {
                // The LIKE pattern matches any image in the external collection whose name ends
                // with the suffix, not only those in DCIM/Camera. A failed delete is swallowed so
                // the new poster is still saved.
                resolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "${MediaStore.Images.Media.DISPLAY_NAME} LIKE ?",
                    arrayOf("%$POSTER_SUFFIX"),
                )
            } catch (_: Exception) {}

            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                // IS_PENDING = 1 hides the entry from other apps until it is cleared after the
                // bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            resolver.openOutputStream(uri)?.use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            cv.clear()
            cv.put(MediaStore.Images.Media.IS_PENDING, 0)
            // Clearing IS_PENDING publishes the finished image to the gallery.
            resolver.update(uri, cv, null, null)
            true
        } else {
            // Android 9 及以下：直接文件系统写
            val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val camera = File(dcim, "Camera")
            // mkdirs creates DCIM as well if it is missing.
            if (!camera.exists()) camera.mkdirs()
            // 删除同后缀的旧文件
            camera.listFiles()?.filter { it.name.endsWith(POSTER_SUFFIX) }?.forEach { it.delete() }
            val file = File(camera, fileName)
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            true
        }
    }
}
