package com.qualerix.miprinter.printer

import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Cryptographic helpers for the Hannto framing layer.
 *
 * - [decryptAesEcb] / [encryptAesEcb]: AES-128-ECB with NoPadding; input is
 *   zero-padded to the 16-byte boundary on encryption, and trailing zero
 *   bytes can optionally be stripped after decryption.
 *
 * - [computeDhConfirm]: given the 36-byte ``ServerHello`` body
 *   ``[g:4][p:16][Ra:16]`` (ASCII hex) and a private ``B``, produces the
 *   32-byte ``confirm`` body wrapped in a frame to finish the handshake.
 *
 * - [HanntoCrypto.Rc4Cipher]: RC4 keystream cipher seeded from a hex token.
 *   Its constructor requires ``keystream.size >= 928``.
 */
object HanntoCrypto {

    private val secureRandom = SecureRandom()

    /**
     * AES-128-ECB encrypt with **zero-byte** padding to the 16-byte
     * boundary.  The result is **not** trimmed of trailing zeros.
     */
    fun encryptAesEcb(key: ByteArray, data: ByteArray): ByteArray {
        require(key.size == 16) { "AES-128 key must be 16 bytes, got ${key.size}" }
        val pad = (16 - (data.size % 16)) % 16
        val padded = if (pad == 0) data else data.copyOf(data.size + pad)
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return cipher.doFinal(padded)
    }

    /**
     * AES-128-ECB decrypt without padding.  Returns the raw plaintext,
     * or, if [stripTrailingZeros] is set, the plaintext with trailing
     * zero bytes removed.  Input is expected to be block-aligned.
     */
    fun decryptAesEcb(key: ByteArray, data: ByteArray, stripTrailingZeros: Boolean = false): ByteArray {
        require(key.size == 16) { "AES-128 key must be 16 bytes, got ${key.size}" }
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        val out = cipher.doFinal(data)
        return if (!stripTrailingZeros) out else {
            // Strip trailing zero bytes.
            var end = out.size
            while (end > 0 && out[end - 1].toInt() == 0) end--
            out.copyOfRange(0, end)
        }
    }

    /**
     * Build the frame carrying the 5-byte ``hello`` body that starts the
     * DH handshake.
     */
    fun buildDhHello(msgSn: Int): ByteArray =
        HanntoProtocol.buildFrame(
            HanntoProtocol.CH_AUTH,
            HanntoProtocol.INTERACTIVE_CLIENT_HELLO_DH,
            HanntoProtocol.ENC_JSON,
            msgSn,
            "hello".toByteArray(Charsets.US_ASCII),
            HanntoProtocol.ENCTYPE_AES_ECB,
            0,
            0,
            msgSn,
        )

    /**
     * Compute the **confirm** frame that follows the device’s
     * ``ServerHello``:
     *
     * ```
     *   B  = random in [3, p - 2)      // unless fixedPrivateB is given
     *   RB = g^B mod p                 // sent in the confirm frame
     *   K  = Ra^B mod p                // shared secret
     *
     *   sessionKey = pack16(K as ASCII-hex, end-pad with 0x00)
     *   confirmBody = AsciiHex(RB) padded to 16 chars  ||
     *                 AES-128-ECB(sessionKey, P) [first 16 bytes]
     * ```
     *
     * @param serverHelloBody the raw payload after the framing
     *        header — `[g:4][p:16][Ra:16]`, at least 36 bytes.
     * @param fixedPrivateB optional override to replay a known `B`.
     *        `null` ⇒ random.
     */
    fun computeDhConfirm(
        serverHelloBody: ByteArray,
        msgSn: Int,
        fixedPrivateB: BigInteger? = null,
    ): DhConfirmResult {
        require(serverHelloBody.size >= 36) {
            "ServerHello body too short: ${serverHelloBody.size} (expected >= 36)"
        }

        // [g:4][p:16][Ra:16]
        val gBytes = stripTailZero(serverHelloBody.copyOfRange(0, 4))
        val pBytes = serverHelloBody.copyOfRange(4, 20)
        val raBytes = serverHelloBody.copyOfRange(20, 36)

        // ASCII-hex → big integers
        val g = asciiHexToBigInt(gBytes)
        val p = asciiHexToBigInt(pBytes)
        val ra = asciiHexToBigInt(raBytes)

        val b = fixedPrivateB ?: randomBetween(BigInteger.valueOf(3), p.subtract(BigInteger.TWO))
        val rb = g.modPow(b, p)
        // RB is sent as 16-char upper-case ASCII-hex, front-padded with '0'.
        val rbAscii = bigIntToUpperAsciiHex(rb).let { pack16FrontZeroChar(it) }

        // K = Ra^B mod p, sessionKey = 16-byte ASCII-hex of K
        val k = ra.modPow(b, p)
        val kAscii = bigIntToUpperAsciiHex(k)
        val sessionKey = pack16EndNull(kAscii)

        // P encrypted under sessionKey; only the first 16 bytes of the
        // ciphertext are sent.
        val cipherFull = encryptAesEcb(sessionKey, pBytes)
        val encP = cipherFull.copyOfRange(0, 16)

        val confirmBody = ByteArray(32)
        System.arraycopy(rbAscii, 0, confirmBody, 0, 16)
        System.arraycopy(encP, 0, confirmBody, 16, 16)

        val frame = HanntoProtocol.buildFrame(
            HanntoProtocol.CH_AUTH,
            HanntoProtocol.INTERACTIVE_CLIENT_CONFIRM_DH,
            HanntoProtocol.ENC_JSON,
            msgSn,
            confirmBody,
            HanntoProtocol.ENCTYPE_AES_ECB,
            0,
            0,
            msgSn,
        )
        return DhConfirmResult(frame, sessionKey, g, p, ra, b, rb, k)
    }

    data class DhConfirmResult(
        /** Wire bytes of the confirm frame. */
        val confirmFrame: ByteArray,
        /** 16-byte ASCII-hex session key (K). */
        val sessionKey: ByteArray,
        val g: BigInteger,
        val p: BigInteger,
        val ra: BigInteger,
        val b: BigInteger,
        val rb: BigInteger,
        val k: BigInteger,
    ) {
        override fun hashCode(): Int {
            var r = confirmFrame.contentHashCode()
            r = 31 * r + sessionKey.contentHashCode()
            r = 31 * r + g.hashCode(); r = 31 * r + p.hashCode(); r = 31 * r + ra.hashCode()
            r = 31 * r + b.hashCode(); r = 31 * r + rb.hashCode(); r = 31 * r + k.hashCode()
            return r
        }
    }

    // -----------------------------------------------------------------
    //   RC4 seed cipher
    // -----------------------------------------------------------------

    /**
     * RC4 cipher seeded from a miIO token (or any 12+ byte key).  The
     * keystream is generated up front (1024 bytes by default) and XORed
     * with the data starting at keystream offset 0.
     */
    class Rc4Cipher(keystream: ByteArray) {

        private val ks: ByteArray = keystream

        init {
            require(ks.size >= 928) { "RC4 keystream must be at least 928 bytes" }
        }

        fun crypt(data: ByteArray): ByteArray {
            val out = ByteArray(data.size)
            for (i in data.indices) {
                out[i] = (data[i].toInt() xor ks[i].toInt()).toByte()
            }
            return out
        }

        companion object {
            /** Build a cipher from a hex-string token (12+ bytes as hex). */
            fun fromHexToken(hexToken: String, span: Int = 1024): Rc4Cipher {
                val cleaned = hexToken.trim().replace(":", "").replace(" ", "")
                require(cleaned.length >= 24 && cleaned.length % 2 == 0) {
                    "Miio token must be 24+ hex chars (12+ bytes)"
                }
                val key = hexToBytes(cleaned)
                return Rc4Cipher(rc4Keystream(key, span))
            }

            /** RC4 KSA + PRGA → keystream of length ``length``. */
            fun rc4Keystream(key: ByteArray, length: Int): ByteArray {
                val s = IntArray(256) { it }
                var j = 0
                for (i in 0 until 256) {
                    j = (j + s[i] + (key[i % key.size].toInt() and 0xFF)) and 0xFF
                    val tmp = s[i]; s[i] = s[j]; s[j] = tmp
                }
                val out = ByteArray(length)
                var i = 0
                j = 0
                for (idx in 0 until length) {
                    i = (i + 1) and 0xFF
                    j = (j + s[i]) and 0xFF
                    val tmp = s[i]; s[i] = s[j]; s[j] = tmp
                    val k = s[(s[i] + s[j]) and 0xFF]
                    out[idx] = k.toByte()
                }
                return out
            }
        }
    }

    // -----------------------------------------------------------------
    //   helpers
    // -----------------------------------------------------------------

    internal fun stripTailZero(src: ByteArray): ByteArray {
        val idx = src.indexOf(0x00)
        return if (idx < 0) src else src.copyOfRange(0, idx)
    }

    /** ``BigInteger(new String(asciiBytes), 16)`` — accepts mixed-case hex. */
    internal fun asciiHexToBigInt(bytes: ByteArray): BigInteger {
        val s = String(bytes, Charsets.ISO_8859_1).trim()
        return BigInteger(s, 16)
    }

    /** ``BigInteger.toString(16).uppercase().getBytes(US_ASCII)`` */
    internal fun bigIntToUpperAsciiHex(n: BigInteger): ByteArray =
        n.toString(16).uppercase().toByteArray(Charsets.US_ASCII)

    /**
     * Pad ``src`` to exactly 16 bytes by prepending ``'0'`` (0x30)
     * characters; if src is longer than 16 bytes, the LOW-order
     * (right-most) 16 bytes are kept (i.e. ``substring(len - 16)``).
     */
    internal fun pack16FrontZeroChar(src: ByteArray): ByteArray {
        val out = ByteArray(16) { 0x30 }   // '0'
        val len = minOf(src.size, 16)
        System.arraycopy(src, src.size - len, out, 16 - len, len)
        return out
    }

    /**
     * Pad ``src`` to exactly 16 bytes by appending ``0x00`` bytes; if
     * src is longer than 16 bytes, the first (left-most) 16 bytes are
     * kept.
     */
    internal fun pack16EndNull(src: ByteArray): ByteArray {
        val out = ByteArray(16)
        val len = minOf(src.size, 16)
        System.arraycopy(src, 0, out, 0, len)
        return out
    }

    /** Cryptographically strong ``min ≤ x < max_exclusive``. */
    private fun randomBetween(minInclusive: BigInteger, maxExclusive: BigInteger): BigInteger {
        val range = maxExclusive.subtract(minInclusive)
        if (range <= BigInteger.ZERO) return minInclusive
        while (true) {
            val candidate = BigInteger(range.bitLength(), secureRandom)
            if (candidate < range) return candidate.add(minInclusive)
        }
    }

    fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append("%02x".format(b.toInt() and 0xFF))
        return sb.toString()
    }
}
