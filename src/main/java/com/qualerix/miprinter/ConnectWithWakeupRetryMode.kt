/*
 * Opens a connection to the given Bluetooth device through the activity's printer client with the
 * stored protocol mode and token. It returns the mode that connect reports, and any exception
 * reaches the caller.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import com.qualerix.miprinter.printer.ProtocolMode

import kotlinx.coroutines.CoroutineScope

internal class ConnectWithWakeupRetryMode(
    private val activity: MainActivity,
    private val device: BluetoothDevice
) {
    suspend operator fun invoke(scope: CoroutineScope): ProtocolMode =
        activity.printerClient.connect(
            device,
            activity.btAdapter,
            preferredMode = activity.prefs.protocolMode,
            miioTokenHex = activity.prefs.miioToken
        )
}
