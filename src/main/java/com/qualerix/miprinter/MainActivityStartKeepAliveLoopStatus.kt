/*
 * Stores the given printer status, then redraws the printer header to show it.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.printer.PrinterStatus

internal suspend fun MainActivity.applyKeepAliveStatus(st: PrinterStatus) {
    printerStatus = st
    updatePrinterHeader()
}
