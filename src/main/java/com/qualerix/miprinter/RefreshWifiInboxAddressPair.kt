/*
 * Reads the receiver's Wi-Fi enabled flag and its local IPv4 address together into one pair; the
 * address may be null.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.net.WifiPhotoReceiver

import kotlinx.coroutines.CoroutineScope

@Suppress("CanBeParameter")
internal class RefreshWifiInboxAddressPair(
    private val receiver: WifiPhotoReceiver
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<Boolean, String?> =
        Pair(receiver.isWifiEnabled(), receiver.getLocalIpv4())
}
