/*
 * Defers to the wrapped comparator, and on a tie puts bonded devices before unbonded ones. Because
 * b's flag is compared with a's, a bonded a against an unbonded b gives a negative result.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import java.util.Comparator

import kotlin.comparisons.compareValues

class RefreshPickerListThenByBondState(private val thenByDescending: Comparator<BluetoothDevice>) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val prev = thenByDescending.compare(a, b)
        return if (prev != 0) prev
               else compareValues(b.bondState == BluetoothDevice.BOND_BONDED, a.bondState == BluetoothDevice.BOND_BONDED)
    }
}
