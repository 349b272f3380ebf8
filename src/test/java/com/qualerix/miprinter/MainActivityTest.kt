package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoRepository
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.WatermarkStyle
import com.qualerix.miprinter.printer.ProtocolMode
import com.qualerix.miprinter.stubs.STAND_IN_MAC
import com.qualerix.miprinter.stubs.answerCapture
import com.qualerix.miprinter.stubs.hostWithStandInPrinter
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun MainActivity.previewReady() = requireViewById<ImageView>(R.id.ivPreview).drawable != null

    @Test
    fun startsWithEmptyStateWhenNoPhotos() {
        val activity = startActivity()
        idleUntil { activity.text(R.id.tvStyleBadge).isNotEmpty() }
        assertEquals(View.VISIBLE, activity.tvEmptyState.visibility)
    }

    @Test
    fun browsesPhotosWithUpAndDownAndShowsPreview() {
        writePhoto("a.jpg", 0)
        writePhoto("b.jpg", 1)
        val activity = startActivity()
        idleUntil { activity.previewReady() }
        val first = activity.text(R.id.tvPhotoMeta)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, activity.currentPhotoIdx)
        assertTrue(activity.text(R.id.tvPhotoMeta).startsWith("2/2"))
        assertNotEquals(first, activity.text(R.id.tvPhotoMeta))
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, activity.currentPhotoIdx)
        assertEquals(View.GONE, activity.tvEmptyState.visibility)
        // The Qualerix folder reached under a second name, as on storage that ignores case, lists once.
        val qualerix = File(Environment.getExternalStorageDirectory(), "Qualerix").apply { mkdirs() }
        writePhoto("c.jpg", 2).renameTo(File(qualerix, "c.jpg"))
        Files.createSymbolicLink(File(qualerix.parentFile, "qualerix").toPath(), qualerix.toPath())
        assertEquals(3, PhotoRepository.loadPhotos(activity).size)
    }

    @Test
    fun dockCyclesRenderOptionsCopiesAndQueue() {
        writePhoto("a.jpg")
        val activity = startActivity()
        idleUntil { activity.previewReady() }
        // 风格 is one step right of 换图; ENTER runs the focused control.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_ENTER)
        activity.tap("排版")
        activity.tap("水印")
        val prefs = AppPreferences(activity)
        assertEquals(PhotoStyle.ZINK_ENHANCE.next(), prefs.photoStyle)
        assertEquals(PaperLayout.POLAROID.next(), prefs.paperLayout)
        assertEquals(WatermarkStyle.QUALERIX_DATE.next(), prefs.watermarkStyle)
        assertEquals("风格 · ${prefs.photoStyle.label}", activity.text(R.id.tvStyleBadge))
        assertEquals("${prefs.paperLayout.label} · ${prefs.watermarkStyle.label}", activity.text(R.id.tvPaperBadge))
        repeat(4) { activity.tap("份数") }
        assertEquals(5, prefs.copies)
        activity.tap("份数")
        assertEquals(1, prefs.copies)
        activity.tap("入队")
        activity.tap("入队 1")
        assertEquals(1, activity.printQueue.size)
        assertTrue(activity.text(R.id.tvStatusTicker).contains("共 1 张"))
    }

    @Test
    fun cameraKeyAddsTheCaptureToThePhotosAsTheCurrentOne() {
        val a = writePhoto("a.jpg", 0)
        writePhoto("b.jpg", 1)
        val activity = startActivity()
        idleUntil { activity.previewReady() }
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.key(KeyEvent.KEYCODE_CAMERA)
        answerCapture(activity, null)
        assertEquals("没有拍到照片", activity.text(R.id.tvStatusTicker))
        activity.key(KeyEvent.KEYCODE_CAMERA)
        answerCapture(activity, a)
        idleUntil { activity.photos.size == 3 }
        val capture = File(activity.photos[activity.currentPhotoIdx].filePath!!)
        assertTrue(capture.name.startsWith("QUALERIX_"))
        assertEquals(a.parentFile, capture.parentFile)
        assertTrue(capture.readBytes().contentEquals(a.readBytes()))
    }

    @Test
    fun pickerOrdersDevicesAndPickingOneConnects() {
        val printer = hostWithStandInPrinter()
        val bt = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        fun device(mac: String, name: String) = bt.getRemoteDevice(mac).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }
        val remembered = device("AA:BB:CC:DD:EE:09", "Zeta Speaker")
        val alpha = device("AA:BB:CC:DD:EE:02", "Alpha Headset")
        val beta = device("AA:BB:CC:DD:EE:03", "Beta Headset")
        val unbonded = device("AA:BB:CC:DD:EE:04", "Aardvark Printer").also {
            shadowOf(it).setBondState(BluetoothDevice.BOND_NONE)
        }
        shadowOf(bt).setBondedDevices(setOf(beta, unbonded, alpha, bt.getRemoteDevice(STAND_IN_MAC), remembered))
        val activity = startActivity()
        activity.prefs.printerMac = remembered.address
        activity.tap("设备")
        val rows = activity.requireViewById<LinearLayout>(R.id.printerListContainer)
        val names = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.lines().first() }
        assertEquals(listOf("Zeta Speaker", "Mi Portable Photo Printer (stand-in)", "Alpha Headset",
            "Beta Headset", "Aardvark Printer"), names)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.overlayPrinterPicker).visibility)
        idleUntil { activity.printerStatus.connected }
        assertEquals(STAND_IN_MAC, activity.prefs.printerMac)
        assertTrue(activity.text(R.id.tvStatusTicker).startsWith("已连接 Mi Portable"))
        assertTrue(activity.text(R.id.tvPrinterHeader).contains("电量 80%"))
        printer.stop()
    }

    @Test
    fun keepAliveRefreshesStatusAndMarksSleepWhenLinkDrops() {
        val printer = hostWithStandInPrinter()
        val activity = startActivity()
        activity.tap("设备")
        activity.key(KeyEvent.KEYCODE_ENTER)
        idleUntil { activity.printerStatus.connected }
        printer.battery = 55
        idleUntil(stepMs = 500) { activity.text(R.id.tvPrinterHeader).contains("电量 55%") }
        printer.sleep()
        idleUntil(stepMs = 500) { !activity.printerStatus.connected }
        assertEquals("打印机已休眠，点「打印」会自动重连", activity.text(R.id.tvStatusTicker))
        printer.stop()
    }

    @Test
    fun printWithoutPrinterPlaysSimulatedPrintAndClearsQueue() {
        writePhoto("a.jpg", 0)
        writePhoto("b.jpg", 1)
        val activity = startActivity()
        idleUntil { activity.previewReady() }
        activity.tap("入队")
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.tap("入队")
        activity.tap("打印")
        val overlay = activity.requireViewById<View>(R.id.overlayPrintProgress)
        idleUntil { overlay.visibility == View.VISIBLE }
        assertEquals("批量打印 2 张", activity.text(R.id.tvPrintTitle))
        idleUntil { activity.text(R.id.tvStatusTicker).startsWith("模拟打印完成") }
        assertEquals(100, activity.pbPrint.progress)
        assertTrue(activity.printQueue.isEmpty())
        idleUntil { overlay.visibility == View.GONE }
    }

    @Test
    fun configBroadcastStoresPrinterSettings() {
        val activity = startActivity()
        val intent = Intent("com.qualerix.miprinter.ACTION_CONFIG")
            .putExtra("mac", "aa:bb:cc:dd:ee:05").putExtra("mode", "mijia_rc4").putExtra("token", " 00112233445566778899aabb ")
        activity.sendBroadcast(intent)
        idleUntil { activity.text(R.id.tvStatusTicker).startsWith("打印机设置已更新") }
        assertEquals("AA:BB:CC:DD:EE:05", activity.prefs.printerMac)
        assertEquals(ProtocolMode.MIJIA_RC4, activity.prefs.protocolMode)
        assertEquals("00112233445566778899aabb", activity.prefs.miioToken)
        activity.sendBroadcast(Intent("com.qualerix.miprinter.ACTION_CONFIG").putExtra("mode", "bogus"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ProtocolMode.MIJIA_RC4, activity.prefs.protocolMode)
    }

    @Test
    fun startsMonoGreenOnQualerixGlassesAndFullColourElsewhere() {
        fun started(qualifiers: String, brand: String, model: String): MainActivity {
            RuntimeEnvironment.setQualifiers(qualifiers)
            ShadowBuild.setBrand(brand)
            ShadowBuild.setModel(model)
            return startActivity()
        }
        fun MainActivity.greenText() = requireViewById<TextView>(R.id.tvStatusTicker).currentTextColor
            .let { Color.green(it) > Color.red(it) && Color.green(it) > Color.blue(it) }
        val glasses = started("w480dp-h400dp-land-mdpi", "Qualerix", "RG-Glasses")
        assertTrue(glasses.text(R.id.tvStatusTicker).startsWith("Qualerix Glasses (480×400) · "))
        assertTrue(glasses.greenText())
        val colour = started("w640dp-h400dp-land-mdpi", "Qualerix", "RG-Glasses-Color")
        assertTrue(colour.text(R.id.tvStatusTicker).startsWith("Qualerix Color (640×400) · "))
        assertFalse(colour.greenText())
        val phone = started("w640dp-h400dp-land-mdpi", "generic", "Phone")
        assertTrue(phone.text(R.id.tvStatusTicker).startsWith("Full Color (640×400) · "))
        assertFalse(phone.greenText())
    }

    @Test
    fun printerViewDrawsPaperComingOut() {
        val view = startActivity().skeuoPrinterView
        fun drawn(progress: Float): Bitmap {
            view.setProgress(progress)
            view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 200, 200)
            return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        val empty = drawn(0f)
        val half = drawn(0.5f)
        assertFalse(empty.sameAs(half))
        assertFalse(half.sameAs(drawn(0.9f)))
    }
}
