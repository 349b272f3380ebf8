/*
 * Returns the printer client's status as reported, without marking it connected; any exception
 * from the query reaches the caller.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.printer.PrinterStatus

import kotlinx.coroutines.CoroutineScope

internal class ConnectWithWakeupRetryStatus(
    private val activity: MainActivity
) {
    suspend operator fun invoke(scope: CoroutineScope): PrinterStatus =
        activity.printerClient.queryStatus(4000)
}
