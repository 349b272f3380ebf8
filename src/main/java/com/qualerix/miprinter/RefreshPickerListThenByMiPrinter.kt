/*
 * Defers to the wrapped comparator, and on a tie puts the devices the activity judges likely Mi
 * printers first. Swapping the arguments makes compareValues(false, true) negative when only a
 * qualifies.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import java.util.Comparator

import kotlin.comparisons.compareValues

class RefreshPickerListThenByMiPrinter(
    private val thenByDescending: Comparator<BluetoothDevice>,
    private val activity: MainActivity
) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val prev = thenByDescending.compare(a, b)
        return if (prev != 0) prev
               else compareValues(activity.isLikelyMiPrinter(b), activity.isLikelyMiPrinter(a))
    }
}
