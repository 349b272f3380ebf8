/*
 * Copies printer settings from a broadcast intent into AppPreferences and ignores intents with any
 * other action. The mac, name, token and mode extras are each optional and handled on their own,
 * so one intent may update a single field.
 */
package com.qualerix.miprinter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.qualerix.miprinter.printer.ProtocolMode

class ConfigBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.qualerix.miprinter.ACTION_CONFIG") return
        val prefs = AppPreferences(context)

        intent.getStringExtra("mac")?.let {
            // The MAC is stored in upper case, but the log shows it as received.
            prefs.printerMac = it.uppercase()
            Log.i("QualerixMiPrinter", "Configured printer MAC: $it")
        }
        intent.getStringExtra("name")?.let {
            prefs.printerName = it
        }
        intent.getStringExtra("token")?.let {
            prefs.miioToken = it
            // Only the token's length is logged, not its value.
            Log.i("QualerixMiPrinter", "Configured Miio token (len=${it.length})")
        }
        intent.getStringExtra("mode")?.let {
            try {
                // The mode is upper-cased before lookup, so "auto" maps to AUTO, and an unknown
                // name is logged while the stored mode stays unchanged.
                prefs.protocolMode = ProtocolMode.valueOf(it.uppercase())
                Log.i("QualerixMiPrinter", "Configured protocol mode: $it")
            } catch (e: Exception) {
                Log.w("QualerixMiPrinter", "Unknown protocol mode: $it")
            }
        }
    }
}
