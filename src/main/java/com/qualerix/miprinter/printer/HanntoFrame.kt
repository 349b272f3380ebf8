/*
 * Holds one decoded Hannto frame; equality compares every field, with the body by content, while
 * hashing uses only some fields.
 */
package com.qualerix.miprinter.printer

/** Decoded Hannto protocol frame. */
data class HanntoFrame(
    val channel: Int,
    val interactive: Int,
    val encoding: Int,
    val arcMsgSn: Int,
    val msgSn: Int,
    val pkgTotal: Int,
    val pkgNum: Int,
    val encType: Int,
    val body: ByteArray,
    val checksumOk: Boolean = true,
) {
    /**
     * The body is compared with contentEquals because ByteArray equality is by identity;
     * checksumOk is compared too, so otherwise equal frames with different checksum results are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HanntoFrame) return false
        return channel == other.channel &&
            interactive == other.interactive &&
            encoding == other.encoding &&
            arcMsgSn == other.arcMsgSn &&
            msgSn == other.msgSn &&
            pkgTotal == other.pkgTotal &&
            pkgNum == other.pkgNum &&
            encType == other.encType &&
            checksumOk == other.checksumOk &&
            body.contentEquals(other.body)
    }

    /**
     * arcMsgSn, pkgTotal, pkgNum and checksumOk are left out, which stays consistent with equals
     * because every hashed field is also compared there.
     */
    override fun hashCode(): Int {
        var r = channel
        r = 31 * r + interactive
        r = 31 * r + encoding
        r = 31 * r + msgSn
        r = 31 * r + encType
        r = 31 * r + body.contentHashCode()
        return r
    }
}
