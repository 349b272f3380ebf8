/*
 * Compares devices only by whether their address equals the remembered one, with arguments
 * swapped: a matching a against a non-matching b gives compareValues(false, true), which is
 * negative, so a comes first.
 */
package com.qualerix.miprinter

import android.bluetooth.BluetoothDevice

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Puts the remembered device first. */
class RefreshPickerListCompareByDescending(private val rememberedMac: String) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int =
        compareValues(b.address == rememberedMac, a.address == rememberedMac)
}
