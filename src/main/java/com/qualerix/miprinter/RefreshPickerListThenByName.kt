/*
 * Defers to the wrapped comparator, and only on a tie compares names, placing a missing name after
 * every name. For example, alpha against an unnamed device sorts alpha first.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import java.util.Comparator

import kotlin.comparisons.nullsLast

/** Falls back to ordering by name; unnamed devices sort last. */
class RefreshPickerListThenByName(private val thenBy: Comparator<BluetoothDevice>) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val prev = thenBy.compare(a, b)
        return if (prev != 0) prev else nullsLast<String>().compare(a.name, b.name)
    }
}
