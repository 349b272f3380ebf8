/*
 * Builds and parses framed messages, each a 20-byte little-endian header, a body of up to 1023
 * bytes, a checksum byte and a tail byte. buildFrame packs the fields into one array. parseFrames
 * scans received bytes and re-syncs on the head byte. It returns the decoded frames plus any
 * unconsumed bytes, which the caller should put in front of the next chunk. Both paths use
 * computeChecksum, so a frame built here passes its own check. The object holds no state, so calls
 * need no particular order.
 */
package com.qualerix.miprinter.printer

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hannto 协议帧的底层构造与解析
 *
 * 帧结构（20 字节头 + body + 校验 + 尾）：
 * ```
 * [0]     0x7E          头标识
 * [1]     0x64 or 0x01  version 协议版本（0x64=当前, 0x01=旧版）
 * [2]     0x00          reserve 保留位
 * [3]     channel       通道号：0x01=数据、0x02=文件、0x03=数据加密、0x04=文件加密、0xFF=认证
 * [4]     interactive   交互标志
 * [5]     encoding      编码方式：0x01=binary、0x02=hex、0x03=json
 * [6..9]  arcMsgSn      ACK 关联 SN (uint32 LE)
 * [10..13] msgSn        消息 SN (uint32 LE)
 * [14..15] pkgTotal     总包数 (uint16 LE)
 * [16..17] pkgNum       当前包号 (uint16 LE)
 * [18..19] attr         bit0-9 数据长度、bit10-12 encType、bit13 多包标志
 * [20..]  data          body
 * [N-2]   checksum      校验
 * [N-1]   tail          0x7E
 * ```
 * 校验算法：
 * `check = sum(包含 head、不含 checksum/tail 的前面所有字节) - 126 (0x7E)`
 *
 * encType 加密类型（attr bit10-12，共 3 bit）：
 * 0=无 / 4=米家RC4 / 5=AES-ECB
 *
 * 公钥交换使用的交互标志：
 * - 16 CLIENT_HELLO_DH: app -> printer
 * - 17 SERVER_HELLO_DH: printer -> app
 * - 18 CLIENT_CONFIRM_DH: app -> printer
 * - 19 SERVER_CONFIRM_DH: printer -> app
 */
object HanntoProtocol {

    /** GATT 头标识 */
    const val HEAD: Byte = 0x7E.toByte()
    /** GATT 尾标识 */
    const val TAIL: Byte = 0x7E.toByte()
    /** 默认协议版本（Hannto 当前版本=100） */
    const val VERSION: Byte = 100   // 0x64
    /** 保留位 */
    const val RESERVE: Byte = 0

    // 通道号
    const val CH_DATA = 0x01
    const val CH_FILE = 0x02
    /**
     * 0xFF fills the whole channel byte; buildFrame keeps only the low 8 bits of any channel
     * value.
     */
    const val CH_AUTH = 0xFF

    // 交互标志
    const val INTERACTIVE_REQUEST = 0x06
    const val INTERACTIVE_RESPONSE = 0x07
    const val INTERACTIVE_CLIENT_HELLO_DH = 16
    const val INTERACTIVE_SERVER_HELLO_DH = 17
    const val INTERACTIVE_CLIENT_CONFIRM_DH = 18
    const val INTERACTIVE_SERVER_CONFIRM_DH = 19

    // 编码方式
    const val ENC_BINARY = 0x01
    const val ENC_HEX    = 0x02
    const val ENC_JSON   = 0x03

    // attr bit10-12 加密类型
    const val ENCTYPE_NONE         = 0
    /**
     * encType gets only 3 bits in attr, so values 0 to 7 survive and higher bits are dropped.
     */
    const val ENCTYPE_MIJIA_RC4    = 4
    const val ENCTYPE_AES_ECB      = 5

    // 加密通道号
    const val CH_DATA_ENC = 0x03
    const val CH_FILE_ENC = 0x04

    const val SPP_UUID_STR = "00001101-0000-1000-8000-00805F9B34FB"

    /**
     * 构造一个完整帧（head+version+reserve+payload+checksum+tail）
     *
     * @param channel     通道号（CH_DATA / CH_FILE / CH_DATA_ENC / CH_FILE_ENC）
     * @param interactive 交互标志（REQUEST / RESPONSE）
     * @param encoding    编码方式（ENC_BINARY / ENC_HEX / ENC_JSON）
     * @param msgSn       消息序列号
     * @param body        帧体字节（最多 1023 字节）
     * @param encType     加密类型（10/13 位，见 ENCTYPE_NONE / ENCTYPE_MIJIA_RC4 / ENCTYPE_AES_ECB）
     * @param pkgTotal    总包数（不分包传 1）
     * @param pkgNum      当前包号（首包传 1）
     * @param arcMsgSn    ACK 关联 SN；首次请求传 0
     */
    fun buildFrame(
        channel: Int,
        interactive: Int,
        encoding: Int,
        msgSn: Int,
        body: ByteArray,
        encType: Int = ENCTYPE_NONE,
        pkgTotal: Int = 1,
        pkgNum: Int = 1,
        arcMsgSn: Int = 0
    ): ByteArray {
        val dataLen = body.size
        // The length field in attr has 10 bits, so a larger body cannot be described and is
        // rejected instead of silently truncated.
        if (dataLen > 0x3FF) {
            throw IllegalArgumentException("Frame body too large: $dataLen (max 1023)")
        }
        // 20 字节 header + body + 1 checksum + 1 tail = 22 + dataLen
        val totalLen = 20 + dataLen + 2
        val frame = ByteArray(totalLen)

        // [0] 头 [1] version [2] reserve
        frame[0] = HEAD
        frame[1] = VERSION
        frame[2] = RESERVE
        // [3] 通道 [4] 交互标志 [5] 编码方式
        frame[3] = (channel and 0xFF).toByte()
        frame[4] = (interactive and 0xFF).toByte()
        frame[5] = (encoding and 0xFF).toByte()
        // [6..9] arcMsgSn (uint32 LE)
        putIntLE(frame, 6, arcMsgSn)
        // [10..13] msgSn (uint32 LE)
        putIntLE(frame, 10, msgSn)
        // [14..15] pkgTotal (uint16 LE)
        putShortLE(frame, 14, pkgTotal)
        // [16..17] pkgNum (uint16 LE)
        putShortLE(frame, 16, pkgNum)
        // [18..19] attr = multi-bit (bit13) | encType (bit10-12) | dataLen (bit0-9)
        val multiBit = if (pkgTotal > 1) 0x2000 else 0
        // Example: a 3-byte body, encType 5 and pkgTotal 2 give 0x003 or 0x1400 or 0x2000 =
        // 0x3403, written as bytes 0x03, 0x34.
        val attr = (dataLen and 0x3FF) or ((encType and 0x07) shl 10) or multiBit
        // pkgTotal, pkgNum and attr go through putShortLE, which keeps only the low 16 bits of
        // each value.
        putShortLE(frame, 18, attr)
        // [20..20+dataLen-1] body
        System.arraycopy(body, 0, frame, 20, dataLen)
        // [totalLen-2] checksum（包含 head、不含 checksum/tail 的前面字节之和 - 0x7E）
        frame[totalLen - 2] = computeChecksum(frame, totalLen - 2)
        // [totalLen-1] 尾
        frame[totalLen - 1] = TAIL

        return frame
    }

    /** 帧校验码：前面所有字节之和减 0x7E，取低 8 位 */
    fun computeChecksum(frame: ByteArray, lengthWithoutChecksumAndTail: Int): Byte {
        // An Int cannot overflow here: even 1042 bytes of 0xFF sum to about 265,000.
        var sum = 0
        for (i in 0 until lengthWithoutChecksumAndTail) {
            sum += frame[i].toInt() and 0xFF
        }
        // Example: a sum of 0x50 gives 0x50 - 0x7E = -0x2E, and masking with 0xFF yields 0xD2; a
        // sum of 0x17E yields 0x00.
        return ((sum - 0x7E) and 0xFF).toByte()
    }

    /**
     * 从 byte 流中解析所有完整帧。同时返回剩余不完整的字节缓冲。
     *
     * 帧头 [0] 必须为 0x7E，版本字节 [1] 为 0x64 / 0x01；
     * 帧尾 [last] 必须为 0x7E。
     */
    fun parseFrames(buffer: ByteArray): Pair<List<HanntoFrame>, ByteArray> {
        val frames = mutableListOf<HanntoFrame>()
        var i = 0
        // 22 bytes is the smallest possible frame (empty body), so shorter remainders are left
        // unparsed.
        while (i + 22 <= buffer.size) {
            // 跳过非 0x7E 头字节
            if (buffer[i] != HEAD) { i++; continue }
            // 校验版本字节
            val version = buffer[i + 1].toInt() and 0xFF
            // Only versions 0x64 and 0x01 count as a frame start; any other 0x7E is treated as
            // stray and skipped one byte at a time.
            if (version != (VERSION.toInt() and 0xFF) && version != 0x01) { i++; continue }

            // 读数据长度
            val attr = getShortLE(buffer, i + 18)
            val dataLen = attr and 0x3FF
            val totalLen = 20 + dataLen + 2
            // A frame that runs past the buffer stops the scan, and the bytes from i onward are
            // returned as rest to wait for more input.
            if (i + totalLen > buffer.size) break  // 等待更多字节
            // 校验尾字节
            if (buffer[i + totalLen - 1] != TAIL) { i++; continue }

            val frameBytes = buffer.copyOfRange(i, i + totalLen)
            val expectedChecksum = computeChecksum(frameBytes, totalLen - 2)
            val actualChecksum = frameBytes[totalLen - 2]
            // A frame with a bad checksum is still returned, with checksumOk set to false, so the
            // caller decides what to do with it.
            frames.add(
                HanntoFrame(
                    channel = frameBytes[3].toInt() and 0xFF,
                    interactive = frameBytes[4].toInt() and 0xFF,
                    encoding = frameBytes[5].toInt() and 0xFF,
                    arcMsgSn = getIntLE(frameBytes, 6),
                    msgSn = getIntLE(frameBytes, 10),
                    pkgTotal = getShortLE(frameBytes, 14),
                    pkgNum = getShortLE(frameBytes, 16),
                    encType = (attr shr 10) and 0x07,
                    body = frameBytes.copyOfRange(20, 20 + dataLen),
                    checksumOk = (actualChecksum == expectedChecksum)
                )
            )
            i += totalLen
        }
        // Example: 30 bytes holding one 25-byte frame parse that frame, leave i at 25 and return
        // the last 5 bytes as rest.
        val rest = if (i < buffer.size) buffer.copyOfRange(i, buffer.size) else ByteArray(0)
        return frames to rest
    }

    /**
     * int32 → 4 字节 LE 字节序列
     */
    fun intToLEBytes(value: Int): ByteArray {
        // Gives the same byte order as putIntLE: 0x01020304 becomes 04 03 02 01.
        val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(value)
        return bb.array()
    }

    // ---------- 内部辅助 ----------

    private fun putIntLE(dst: ByteArray, offset: Int, value: Int) {
        // ushr shifts in zeros, so negative values still split into their raw two's-complement
        // bytes.
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    private fun putShortLE(dst: ByteArray, offset: Int, value: Int) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    }

    private fun getIntLE(src: ByteArray, offset: Int): Int {
        // A value with bit 31 set comes back as a negative Int, because the field is uint32 but
        // Kotlin Int is signed.
        return (src[offset].toInt() and 0xFF) or
                ((src[offset + 1].toInt() and 0xFF) shl 8) or
                ((src[offset + 2].toInt() and 0xFF) shl 16) or
                ((src[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun getShortLE(src: ByteArray, offset: Int): Int {
        // Both bytes are masked before combining, so the result is always between 0 and 65535.
        return (src[offset].toInt() and 0xFF) or
                ((src[offset + 1].toInt() and 0xFF) shl 8)
    }
}
