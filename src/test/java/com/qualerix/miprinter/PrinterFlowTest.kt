package com.qualerix.miprinter

import android.graphics.BitmapFactory
import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.PrintRenderOptions
import com.qualerix.miprinter.photo.WatermarkStyle
import com.qualerix.miprinter.printer.ProtocolMode
import com.qualerix.miprinter.stubs.STAND_IN_MAC
import com.qualerix.miprinter.stubs.STAND_IN_TOKEN
import com.qualerix.miprinter.stubs.StandInPrinter
import com.qualerix.miprinter.stubs.hostWithStandInPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The print flow, from MainActivity through HanntoPrinterClient to the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
class PrinterFlowTest {
    private val printer: StandInPrinter = hostWithStandInPrinter()
    private val options = PrintRenderOptions(PhotoStyle.ORIGINAL, PaperLayout.BORDER, WatermarkStyle.QUALERIX_DATE)

    @After
    fun stopPrinter() = printer.stop()

    private fun printingActivity(mode: ProtocolMode, token: String? = null): MainActivity {
        writePhoto("a.jpg")
        val activity = startActivity()
        idleUntil { activity.photos.isNotEmpty() }
        activity.prefs.printerMac = STAND_IN_MAC
        activity.prefs.protocolMode = mode
        activity.prefs.miioToken = token
        return activity
    }

    private fun printsOnePaper(mode: ProtocolMode, negotiated: ProtocolMode, token: String? = null) {
        val activity = printingActivity(mode, token)
        activity.startPrintFlow(options)
        idleUntil(60_000) { activity.text(R.id.tvStatusTicker).startsWith("打印") }
        assertEquals("打印完成", activity.text(R.id.tvStatusTicker))
        assertEquals(negotiated, activity.printerStatus.activeMode)
        assertEquals(1, printer.printed.size)
        val paper = BitmapFactory.decodeByteArray(printer.printed[0], 0, printer.printed[0].size)
        assertEquals(640 to 960, paper.width to paper.height)
    }

    @Test
    fun printsOverBleIn1SMode() = printsOnePaper(ProtocolMode.BLE_1S, ProtocolMode.BLE_1S)

    @Test
    fun printsOverSppPlain() {
        printer.ble = false
        printsOnePaper(ProtocolMode.PLAIN, ProtocolMode.PLAIN)
    }

    @Test
    fun printsOverSppWithDhAes() {
        printer.ble = false
        printsOnePaper(ProtocolMode.DH_AES, ProtocolMode.DH_AES)
    }

    @Test
    fun printsOverBleWithRc4Token() {
        printer.ble = true
        printsOnePaper(ProtocolMode.MIJIA_RC4, ProtocolMode.MIJIA_RC4, STAND_IN_TOKEN)
    }

    @Test
    fun autoFallsBackFromBleAndDhToRc4OverSpp() {
        printer.ble = false
        printer.dh = false
        printsOnePaper(ProtocolMode.AUTO, ProtocolMode.MIJIA_RC4, STAND_IN_TOKEN)
    }

    @Test
    fun busyPrinterIsRetriedAndCopiesPrintEach() {
        printer.busyOnce = true
        val activity = printingActivity(ProtocolMode.BLE_1S)
        activity.prefs.copies = 2
        activity.startPrintFlow(options)
        idleUntil(60_000) { activity.text(R.id.tvStatusTicker).startsWith("打印") }
        assertEquals("打印完成，共 2 张", activity.text(R.id.tvStatusTicker))
        assertEquals(2, printer.printed.size)
    }

    @Test
    fun lowBatteryErrorIsShown() {
        printer.battery = 3
        val activity = printingActivity(ProtocolMode.BLE_1S)
        activity.startPrintFlow(options)
        idleUntil(60_000) { activity.text(R.id.tvStatusTicker).startsWith("打印") }
        assertEquals("打印失败：打印机电量太低（仅剩 3%），请先充电后再打", activity.text(R.id.tvStatusTicker))
        assertEquals(activity.text(R.id.tvStatusTicker), activity.text(R.id.tvPrintDetail))
        assertTrue(printer.printed.isEmpty())
    }
}
