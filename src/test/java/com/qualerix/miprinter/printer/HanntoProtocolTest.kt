/*
 * Checks the Hannto wire helpers against fixed expectations. Frames made by buildFrame are parsed
 * back in two ways: by the incremental FrameStreamBuffer, which must get past leading noise and a
 * split in the input, and by the one-shot parseFrames. The AES and RC4 helpers are tested against
 * known ciphertexts, and PrinterStatus.phaseLabel against its label order.
 */
package com.qualerix.miprinter.printer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HanntoProtocolTest {
    private val body = """{"id":7,"method":"mixed_status","params":[]}""".toByteArray()
    /**
     * Each field set here is read back from the parsed frame, with the arcMsgSn of 3 kept apart
     * from the msgSn of 7.
     */
    private val frame = HanntoProtocol.buildFrame(HanntoProtocol.CH_DATA, HanntoProtocol.INTERACTIVE_REQUEST,
        HanntoProtocol.ENC_JSON, 7, body, HanntoProtocol.ENCTYPE_AES_ECB, pkgTotal = 2, pkgNum = 1, arcMsgSn = 3)

    @Test
    fun streamBufferCutsFramesOutOfSplitNoisyInput() {
        // Three noise bytes come before two identical frames, so the parser has to skip them to
        // find the first frame.
        val stream = byteArrayOf(0x11, 0x7E, 0x05) + frame + frame
        val parser = FrameStreamBuffer()
        // The first 30 bytes hold no complete frame, so the parser must keep them buffered and
        // return nothing.
        val first = parser.appendAndParse(stream.copyOf(30))
        assertTrue(first.isEmpty())
        val rest = stream.copyOfRange(30, stream.size)
        // The eight zero bytes at the end lie beyond the given length of rest.size, so the parser
        // must ignore them.
        val frames = parser.appendAndParse(rest + ByteArray(8), rest.size)
        assertEquals(2, frames.size)
        val f = frames[0]
        assertEquals(listOf(HanntoProtocol.CH_DATA, HanntoProtocol.INTERACTIVE_REQUEST, HanntoProtocol.ENC_JSON, 3, 7, 2, 1,
            HanntoProtocol.ENCTYPE_AES_ECB), listOf(f.channel, f.interactive, f.encoding, f.arcMsgSn, f.msgSn, f.pkgTotal,
            f.pkgNum, f.encType))
        assertArrayEquals(body, f.body)
        assertTrue(f.checksumOk)
        assertEquals(frames[0], frames[1])
    }

    @Test
    fun badChecksumIsFlaggedAndOversizedBodyRefused() {
        // A single changed byte must still parse as one frame, flagged only by checksumOk, with no
        // bytes left over.
        val bad = frame.copyOf().also { it[25] = (it[25] + 1).toByte() }
        val (frames, rest) = HanntoProtocol.parseFrames(bad)
        assertFalse(frames.single().checksumOk)
        assertEquals(0, rest.size)
        assertThrows(IllegalArgumentException::class.java) {
            HanntoProtocol.buildFrame(HanntoProtocol.CH_FILE, 0, 0, 1, ByteArray(1024))
        }
    }

    @Test
    fun ciphersMatchTheirStandardVectors() {
        val key = HanntoCrypto.hexToBytes("000102030405060708090a0b0c0d0e0f")
        val aes = HanntoCrypto.encryptAesEcb(key, HanntoCrypto.hexToBytes("00112233445566778899aabbccddeeff"))
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", HanntoCrypto.bytesToHex(aes).lowercase())
        // A two-byte plaintext is padded out to one 16-byte block, and stripping the trailing
        // zeros recovers it.
        val padded = HanntoCrypto.encryptAesEcb(key, "ok".toByteArray())
        assertEquals(16, padded.size)
        assertEquals("ok", String(HanntoCrypto.decryptAesEcb(key, padded, stripTrailingZeros = true)))
        val ks = HanntoCrypto.Rc4Cipher.rc4Keystream("Key".toByteArray(), 9)
        // The RC4 keystream is XORed in here by hand, so only the keystream generator is under
        // test.
        val rc4 = "Plaintext".toByteArray().mapIndexed { i, b -> (b.toInt() xor ks[i].toInt()).toByte() }.toByteArray()
        assertEquals("bbf316e8d940af0ad3", HanntoCrypto.bytesToHex(rc4).lowercase())
    }

    @Test
    fun phaseLabelPrefersSubCategoryThenCategoryThenLink() {
        // A subCategory label wins even when category is "error".
        assertEquals("正在打印出纸...", PrinterStatus(true, category = "error", subCategory = "printing").phaseLabel())
        assertEquals("卡纸", PrinterStatus(true, category = "error", errorMessage = "卡纸").phaseLabel())
        assertEquals("打印机异常 (2)", PrinterStatus(true, category = "Error", errorCode = 2).phaseLabel())
        assertEquals("已连接", PrinterStatus(true, category = "busy").phaseLabel())
        assertEquals("未连接", PrinterStatus(false).phaseLabel())
    }
}
