package com.qualerix.miprinter

import android.view.View
import android.widget.ImageView
import com.qualerix.miprinter.net.WifiPhotoReceiver
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WifiInboxTest {
    private fun request(path: String, jpeg: ByteArray? = null, multipart: Boolean = false): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        if (jpeg != null) {
            c.doOutput = true
            val boundary = "qx0123"
            val body = if (!multipart) jpeg else
                "--$boundary\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
                    .toByteArray() + jpeg + "\r\n--$boundary--\r\n".toByteArray()
            c.setRequestProperty("Content-Type", if (multipart) "multipart/form-data; boundary=$boundary" else "image/jpeg")
            c.outputStream.use { it.write(body) }
        }
        return c.responseCode to (c.errorStream ?: c.inputStream).bufferedReader().readText()
    }

    private fun openInbox(): MainActivity {
        val activity = startActivity()
        activity.tap("传图")
        idleUntil { activity.requireViewById<View>(R.id.ivWifiQr).visibility == View.VISIBLE }
        assertTrue(activity.text(R.id.tvStatusTicker).endsWith(":8765/print"))
        assertNotNull(activity.requireViewById<ImageView>(R.id.ivWifiQr).drawable)
        return activity
    }

    private fun closeInbox(activity: MainActivity) {
        activity.tap("传图")
        assertEquals("Wi-Fi 收图已关闭", activity.text(R.id.tvStatusTicker))
    }

    @Test
    fun batchOfTwoPhotosLandsAsTwoFilesInThePrintQueue() {
        val activity = openInbox()
        val (code, page) = request("/")
        assertEquals(200, code)
        assertTrue(page.contains("id=\"fileInput\""))
        val photos = listOf(writePhoto("p1.jpg", 1), writePhoto("p2.jpg", 2)).map { it.readBytes().also { _ -> it.delete() } }
        assertTrue(request("/print?batch=2&index=1", photos[0], multipart = true).second.contains("\"ok\":true"))
        assertTrue(request("/print?batch=2&index=2", photos[1]).second.contains("\"batchIndex\":2"))
        idleUntil(stepMs = 5) { activity.printQueue.size == 2 }
        val files = activity.printQueue.map { java.io.File(it.filePath!!) }
        assertEquals(2, files.map { it.name }.distinct().size)
        files.zip(photos).forEach { (file, sent) -> assertTrue(file.readBytes().contentEquals(sent)) }
        assertEquals("批量打印 2 张", activity.text(R.id.tvPrintTitle))
        idleUntil { activity.text(R.id.tvStatusTicker).startsWith("模拟打印完成") }
        assertTrue(activity.printQueue.isEmpty())
        closeInbox(activity)
    }

    @Test
    fun singlePhotoPrintsAtOnceAndRejectsEmptyUploads() {
        val activity = openInbox()
        val jpeg = writePhoto("p.jpg").let { it.readBytes().also { _ -> it.delete() } }
        assertEquals(400, request("/print", ByteArray(10)).first)
        val half = jpeg.size / 2
        val chunkedReply = Socket("127.0.0.1", 8765).use { s ->
            s.getOutputStream().write("POST /print HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n${half.toString(16)}\r\n".toByteArray() +
                jpeg.copyOf(half) + "\r\nzz\r\n".toByteArray())
            s.getInputStream().bufferedReader().readLine()
        }
        assertTrue(chunkedReply.startsWith("HTTP/1.1 400"))
        request("/print", jpeg)
        idleUntil { activity.requireViewById<View>(R.id.overlayPrintProgress).visibility == View.VISIBLE }
        assertEquals("打印照片", activity.text(R.id.tvPrintTitle))
        assertTrue(activity.printQueue.isEmpty())
        idleUntil { activity.text(R.id.tvStatusTicker).startsWith("模拟打印完成") }
        closeInbox(activity)
    }

    @Test
    fun startOnABusyPortFailsAndALaterStartServes() {
        val receiver = WifiPhotoReceiver(RuntimeEnvironment.getApplication(), 8765, { _, _, _ -> }, {})
        ServerSocket(8765).use { assertThrows(IOException::class.java) { receiver.start() } }
        receiver.start()
        assertEquals(200, request("/").first)
        receiver.close()
    }
}
