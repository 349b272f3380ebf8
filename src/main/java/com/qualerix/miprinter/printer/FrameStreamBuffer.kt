/*
 * Accumulates received bytes, hands them to HanntoProtocol.parseFrames, returns whole frames and
 * keeps any unparsed tail for the next chunk.
 */
package com.qualerix.miprinter.printer

import java.io.ByteArrayOutputStream

/**
 * 流式接收：累积收到的数据，切出完整 Hannto 帧，残片留待下次解析。
 */
class FrameStreamBuffer {
    private val buf = ByteArrayOutputStream()

    fun appendAndParse(chunk: ByteArray, length: Int = chunk.size): List<HanntoFrame> {
        if (length > 0) buf.write(chunk, 0, length)
        val pending = buf.toByteArray()
        val (frames, leftover) = HanntoProtocol.parseFrames(pending)
        buf.reset()
        if (leftover.isNotEmpty()) buf.write(leftover)
        return frames
    }

    fun clear() {
        buf.reset()
    }
}
