/*
 * Sets the status to PrinterStatus(false), redraws the header, then posts a ticker message about
 * reconnecting.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.printer.PrinterStatus

internal fun MainActivity.markKeepAliveSleeping() {
    printerStatus = PrinterStatus(false)
    updatePrinterHeader()
    setTicker("打印机已休眠，点「打印」会自动重连")
}
