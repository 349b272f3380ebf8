/*
 * Connects to the Bluetooth printer using the protocol mode and token stored in preferences, then
 * queries its status, and returns either that status or any exception thrown by either step as a
 * Result.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import com.qualerix.miprinter.printer.PrinterStatus

import kotlinx.coroutines.CoroutineScope

internal class ConnectToDeviceResult(
    private val activity: MainActivity,
    private val device: BluetoothDevice
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<PrinterStatus> =
        try {
            val mode = activity.printerClient.connect(
                device,
                activity.btAdapter,
                preferredMode = activity.prefs.protocolMode,
                miioTokenHex = activity.prefs.miioToken
            )
            // The status query runs only after connect returns, and the negotiated mode is saved
            // for the copy below.
            var st = activity.printerClient.queryStatus(5000)
            // Mark as connected and record the protocol that was negotiated
            st = st.copy(connected = true, activeMode = mode)
            Result.success(st)
        } catch (e: Exception) {
            Result.failure(e)
        }
}
