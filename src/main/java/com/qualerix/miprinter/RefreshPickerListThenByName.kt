/*
 * Defers to the wrapped comparator, and only on a tie compares names, treating a missing name as
 * the string ZZZ. For example, Alpha against an unnamed device compares Alpha with ZZZ, so Alpha
 * sorts first.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Falls back to ordering by name; unnamed devices sort last. */
class RefreshPickerListThenByName(private val thenBy: Comparator<BluetoothDevice>) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val prev = thenBy.compare(a, b)
        return if (prev != 0) prev else compareValues(a.name ?: "ZZZ", b.name ?: "ZZZ")
    }
}
