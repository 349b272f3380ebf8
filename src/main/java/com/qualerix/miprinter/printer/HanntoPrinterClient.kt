/*
 * Drives a photo printer over Bluetooth, either through a BLE transport or a classic RFCOMM
 * socket, and offers a blocking JSON-RPC call plus a full JPEG print flow on top of it. connect
 * picks a link and a protocol mode (plain, RC4 keyed by a hex token, or a DH handshake that yields
 * an AES key). Every later request goes through rpcRaw, which frames, encrypts and writes the
 * request, then polls incoming frames until the reply with the same id arrives. Incoming frames
 * come either from the BLE transport's own queue or from a daemon reader thread that parses the
 * socket stream into sppFrameQueue. activeMode, the keys and the sequence counter are shared state
 * that close clears, so connect must succeed before any RPC or print call.
 */
package com.qualerix.miprinter.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 米家 ZINK 打印机（Hannto 系）打印客户端 — BLE 直连与 Classic SPP 双模支持。
 *
 * - BLE 模式：直连米家 1S，支持明文/RC4 降级。
 * - SPP 模式：经典蓝牙 RFCOMM 连接，支持 DH 握手/AES/RC4/明文。
 */
class HanntoPrinterClient(
    private val context: Context,
    private val onLog: (String) -> Unit = {},
) : Closeable {

    // Cleared by close, by a failed socket write and by the reader thread when it exits; once
    // false, isConnected reports false for SPP and every wait loop ends.
    private val sppRunning = AtomicBoolean(false)

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var bleTransport: BleUartTransport? = null
    // One counter supplies both RPC ids and file-frame sequence numbers; connect resets it, so the
    // first nextSn call returns 1.
    private val msgSn = AtomicInteger(0)

    // Null means not connected, and rpcRaw refuses to send while it is null. rpcRaw also picks the
    // framing and cipher from this value, which is why each probe sets it before its first call.
    private var activeMode: ProtocolMode? = null
    private var aesSessionKey: ByteArray? = null
    private var rc4Cipher: HanntoCrypto.Rc4Cipher? = null

    /** 经典蓝牙后台读线程把已解析的帧塞进这里供同步等待 */
    private val sppFrameQueue = LinkedBlockingQueue<HanntoFrame>()
    // Kept only so close can interrupt it; the loop itself stops when sppRunning is false or the
    // socket read fails.
    private var readerThread: Thread? = null

    // True if the BLE transport reports a link, or if the SPP reader is still running on a
    // connected socket.
    val isConnected: Boolean
        get() = (bleTransport?.isConnected == true) ||
            (sppRunning.get() && socket?.isConnected == true)

    val negotiatedMode: ProtocolMode?
        get() = activeMode

    private fun nextSn(): Int = msgSn.incrementAndGet()

    /**
     * 连接选中的设备，按 [preferredMode] 选择协议，返回实际协商出的模式。
     */
    @Synchronized
    fun connect(device: BluetoothDevice,
                adapter: BluetoothAdapter?,
                preferredMode: ProtocolMode = ProtocolMode.AUTO,
                miioTokenHex: String? = null): ProtocolMode {
        // Tears down any previous link and clears keys and mode, so a reconnect never reuses an
        // old cipher or session key.
        close()

        // Android advises stopping discovery before connecting, because it slows connection
        // attempts.
        adapter?.cancelDiscovery()
        msgSn.set(0)

        return when (preferredMode) {
            ProtocolMode.BLE_1S -> connectBle1S(device)
            // RC4 is tried over BLE first; any exception closes the half-open link, and the RC4
            // setup is repeated over classic SPP with the same token.
            ProtocolMode.MIJIA_RC4 -> {
                try {
                    connectBle1S(device, miioTokenHex, forceRc4 = true)
                } catch (bleErr: Exception) {
                    onLog("BLE RC4 失败 (${bleErr.message})，回退 Classic SPP RC4...")
                    close()
                    connectClassicSpp(device, ProtocolMode.MIJIA_RC4, miioTokenHex)
                }
            }

            // These two modes are only set up over classic SPP.
            ProtocolMode.DH_AES,
            ProtocolMode.PLAIN -> connectClassicSpp(device, preferredMode, null)

            // AUTO probes BLE (plain, then RC4 if a token is given). On any failure it falls back
            // to SPP auto negotiation, which starts with the DH handshake.
            ProtocolMode.AUTO -> {
                try {
                    connectBle1S(device, miioTokenHex, forceRc4 = false)
                } catch (bleErr: Exception) {
                    onLog("BLE 通道未就绪 (${bleErr.message})，回退 Classic SPP...")
                    close()
                    connectClassicSpp(device, ProtocolMode.AUTO, miioTokenHex)
                }
            }
        }
    }

    /**
     * 米家 1S 打印机 BLE 模式。带明文/RC4 双协议探测。
     */
    private fun connectBle1S(
        device: BluetoothDevice,
        miioTokenHex: String? = null,
        forceRc4: Boolean = false,
    ): ProtocolMode {
        // The transport is stored only after its connect returns, so a failed connect leaves
        // bleTransport null.
        val transport = BleUartTransport(context, onLog)
        transport.connect(device, timeoutMs = 10_000L)
        bleTransport = transport

        // Short pause before the first request on the new link.
        Thread.sleep(200)

        // Plain probe. rpcRaw throws on timeout, so a reply means the printer accepts unencrypted
        // JSON. Without a token the exception propagates; with one, control falls through to RC4.
        if (!forceRc4) {
            activeMode = ProtocolMode.BLE_1S
            try {
                val resp = rpcRaw("mixed_status", JSONArray(), timeoutMs = 4000)
                if (resp != null) {
                    onLog("米家 1S BLE 明文直连成功: ${resp.toString().take(80)}")
                    return ProtocolMode.BLE_1S
                }
            } catch (e: Exception) {
                if (miioTokenHex.isNullOrBlank()) throw e
                onLog("BLE 明文被拒 (${e.message})，尝试 BLE RC4 Token 加密...")
            }
        }

        if (miioTokenHex.isNullOrBlank()) {
            throw PrinterException("米家 1S BLE 状态查询无响应")
        }

        // The same BLE link is reused; switching activeMode makes rpcRaw encrypt the probe and
        // decrypt the reply with RC4.
        initRc4(miioTokenHex)
        activeMode = ProtocolMode.MIJIA_RC4
        val resp = rpcRaw("mixed_status", JSONArray(), timeoutMs = 5000)
        if (resp != null) {
            onLog("米家 1S BLE RC4 直连成功: ${resp.toString().take(80)}")
            return ProtocolMode.MIJIA_RC4
        }

        throw PrinterException("BLE RC4 状态查询无响应")
    }

    // ============================================================================
    // 经典蓝牙 SPP (SPP-Like activation via RFCOMM)
    // ============================================================================

    private fun connectClassicSpp(
        device: BluetoothDevice,
        modeReq: ProtocolMode,
        miioTokenHex: String?,
    ): ProtocolMode {
        // Used only for the log line; the address is logged when the name is null.
        val name = device.name ?: device.address
        onLog("正在通过 Classic SPP 连接 $name...")

        val sock = openSppSocketWithFallback(device)
        socket = sock
        input = sock.inputStream
        output = sock.outputStream
        sppRunning.set(true)
        // Frames left over from a previous session could be taken for handshake replies, so the
        // queue is emptied before the reader starts.
        sppFrameQueue.clear()

        // The reader must run before any handshake, because every wait below takes frames only
        // from sppFrameQueue.
        startSppReaderThread(sock.inputStream)

        try {
            // 按请求的模式确定协议
            val mode = when (modeReq) {
                ProtocolMode.DH_AES -> {
                    performDhHandshake()
                    ProtocolMode.DH_AES
                }
                ProtocolMode.MIJIA_RC4 -> {
                    initRc4(miioTokenHex)
                    ProtocolMode.MIJIA_RC4
                }
                ProtocolMode.PLAIN -> {
                    ProtocolMode.PLAIN
                }
                else -> { // AUTO 优先尝试 DH_AES，失败再尝试 RC4 (如果有 Token)，最后尝试 PLAIN
                    autoNegotiateSpp(miioTokenHex)
                }
            }

            // Set only after the handshake has returned; on failure, close leaves activeMode null.
            activeMode = mode
            onLog("SPP 协议握手成功: ${mode.label}")
            return mode
        } catch (e: Exception) {
            // 握手失败，释放 socket 防止连接挂起
            close()
            throw e
        }
    }

    // Tries three ways to open RFCOMM in turn: a secure socket to the SPP service UUID, an
    // insecure socket to the same UUID, then channel 1 directly. The first two catch only
    // IOException, so other exceptions from them propagate; the third wraps any failure in
    // PrinterException with its cause.
    private fun openSppSocketWithFallback(device: BluetoothDevice): BluetoothSocket {
        // 方案 1: 标准安全 SPP 连接
        try {
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            return s
        } catch (e: IOException) {
            onLog("标准 SPP 连接失败，尝试非加密 RFCOMM...")
        }

        // 方案 2: 非加密通道
        try {
            val s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            return s
        } catch (e: IOException) {
            onLog("非加密 SPP 失败，尝试直连 RFCOMM Channel 1...")
        }

        // 方案 3: 反射直连 RFCOMM 通道 1
        try {
            // createRfcommSocket(int) is not in the public Android API, so it is looked up by
            // reflection and called with channel 1.
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            val s = method.invoke(device, 1) as BluetoothSocket
            s.connect()
            return s
        } catch (e: Exception) {
            throw PrinterException("蓝牙连接失败，请确认打印机已开机且在附近", e)
        }
    }

    // read blocks. A return of -1 (end of stream) ends the loop, and a return of 0 is skipped. One
    // FrameStreamBuffer receives every read, and each call may return several frames, all of which
    // are queued in order.
    private fun startSppReaderThread(inStream: InputStream) {
        val t = Thread(
            {
                val streamBuf = FrameStreamBuffer()
                val readBuf = ByteArray(2048)
                try {
                    while (sppRunning.get()) {
                        val n = inStream.read(readBuf)
                        if (n < 0) break
                        if (n > 0) {
                            for (f in streamBuf.appendAndParse(readBuf, n)) {
                                sppFrameQueue.offer(f)
                            }
                        }
                    }
                } catch (_: IOException) {
                    // socket 已关闭
                } finally {
                    // Runs on end of stream and on a read error alike, so isConnected turns false
                    // and pending waits stop early instead of running to their deadline.
                    sppRunning.set(false)
                }
            },
            "HanntoSppReader",
        ).apply { isDaemon = true }
        t.start()
        readerThread = t
    }

    // Fallback chain: DH with a 3.5 s wait; then RC4, if the trimmed token has at least 24
    // characters and a status query reports connected; then a plain mixed_status probe with a 3 s
    // timeout. It throws only if that last probe fails too.
    private fun autoNegotiateSpp(miioTokenHex: String?): ProtocolMode {
        // A. 尝试 DH_AES
        try {
            performDhHandshake(3_500L)
            return ProtocolMode.DH_AES
        } catch (dhErr: Exception) {
            // B. DH 失败，尝试 RC4 (需要 Token)
            if (!miioTokenHex.isNullOrBlank() && miioTokenHex.trim().length >= 24) {
                initRc4(miioTokenHex)
                // queryStatus goes through rpcRaw, which reads the mode, so the mode must be set
                // before the call.
                activeMode = ProtocolMode.MIJIA_RC4
                val st = queryStatus(4_000L)
                if (st.connected) {
                    return ProtocolMode.MIJIA_RC4
                }
            }
            // C. 降级 PLAIN (向下兼容)
            activeMode = ProtocolMode.PLAIN
            // Any exception from the probe counts as no reply.
            val plain = try {
                rpcRaw("mixed_status", JSONArray(), timeoutMs = 3_000L)
            } catch (_: Exception) { null }

            if (plain != null) {
                return ProtocolMode.PLAIN
            }
            throw PrinterException("连接超时：请确认米家 1S 已开机（指示灯常亮）")
        }
    }

    // Only blankness is checked here; parsing the token is left to Rc4Cipher.fromHexToken.
    private fun initRc4(miioTokenHex: String?) {
        if (miioTokenHex.isNullOrBlank()) {
            throw PrinterException("1代 RC4 模式需要 24 位十六进制米家 Token")
        }
        rc4Cipher = HanntoCrypto.Rc4Cipher.fromHexToken(miioTokenHex)
    }

    /** DH 公钥交换，建立 AES 会话密钥 */
    private fun performDhHandshake(timeoutMs: Long = 8_000L) {
        // Two round trips on CH_AUTH. It sends a hello with its own sn, waits for the server hello
        // and derives the session key from the first 36 bytes of its body. It then sends the
        // confirm frame and requires a reply beginning with "ok". If anything throws, the caller
        // closes the link, and close wipes the stored key.
        val helloSn = nextSn()
        writeRaw(HanntoCrypto.buildDhHello(helloSn))
        val srvHello = waitForFrame(channel = HanntoProtocol.CH_AUTH, interactive = HanntoProtocol.INTERACTIVE_SERVER_HELLO_DH, timeoutMs = timeoutMs)
            ?: throw PrinterException("等待打印机 DH Hello 响应超时")

        // Longer bodies are accepted; only the first 36 bytes are used.
        if (srvHello.body.size < 36) throw PrinterException("DH ServerHello 长度异常: ${srvHello.body.size}")
        val serverPub = srvHello.body.copyOfRange(0, 36)

        val confSn = nextSn()
        val confirm = HanntoCrypto.computeDhConfirm(serverPub, confSn)
        aesSessionKey = confirm.sessionKey
        writeRaw(confirm.confirmFrame)

        val srvConfirm = waitForFrame(channel = HanntoProtocol.CH_AUTH, interactive = HanntoProtocol.INTERACTIVE_SERVER_CONFIRM_DH, timeoutMs = timeoutMs)
            ?: throw PrinterException("等待打印机 DH Confirm 超时")
        // ISO-8859-1 maps each byte to one char, so any body decodes. Trailing NULs are stripped
        // and case is ignored, e.g. the bytes "OK\0\0" become "ok" and pass.
        val reply = String(srvConfirm.body, Charsets.ISO_8859_1).trimEnd('\u0000').lowercase()
        if (!reply.startsWith("ok")) {
            throw PrinterException("打印机拒绝握手: $reply")
        }
    }

    // BLE takes precedence whenever a transport exists, and fastBulk only reaches the BLE write.
    // Otherwise the SPP stream is written and flushed at once. A failed SPP write clears
    // sppRunning, so waits end instead of timing out.
    private fun writeRaw(bytes: ByteArray, fastBulk: Boolean = false) {
        bleTransport?.let { it.write(bytes, fastBulk); return }
        val out = output ?: throw PrinterException("蓝牙未连接")
        try {
            out.write(bytes); out.flush()
        } catch (e: IOException) {
            sppRunning.set(false)
            throw PrinterException("蓝牙写入失败（打印机可能已休眠）", e)
        }
    }

    /** 无论底层是 BLE 还是 SPP，统一从各自队列取下一帧（阻塞至 [timeoutMs]）。 */
    private fun pollIncomingFrame(timeoutMs: Long): HanntoFrame? {
        // Read once into a local, so the null check and the call use the same transport.
        val t = bleTransport
        return if (t != null) t.pollFrame(timeoutMs)
        else sppFrameQueue.poll(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** 等待特定 channel 与（可选）interactive 标志位的帧，超时返回 null */
    private fun waitForFrame(
        channel: Int,
        interactive: Int?,
        timeoutMs: Long = 10_000L,
    ): HanntoFrame? {
        // Polls in slices of at most 100 ms, so a dropped link is noticed quickly. Frames on other
        // channels, or with another interactive flag, are taken off the queue and discarded.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (isConnected) {
            val remain = deadline - System.currentTimeMillis()
            if (remain <= 0) return null
            val f = pollIncomingFrame(minOf(remain, 100L)) ?: continue
            if (f.channel == channel &&
                (interactive == null || f.interactive == interactive)
            ) return f
        }
        return null
    }

    // ============================================================================
    // 通用 RPC 同步请求
    // ============================================================================

    /**
     * @param expectReply 为 false 时只发送指令，不等待响应，返回 null
     */
    fun rpcRaw(method: String, params: Any, timeoutMs: Long = 10_000L, expectReply: Boolean = true): JSONObject? {
        // Builds an {"id","method","params"} JSON object with a fresh id, frames it for the mode,
        // writes it and then waits for the reply. RC4 and plain send on CH_DATA as a single packet
        // (pkgTotal 1, pkgNum 1). DH_AES sends on CH_DATA_ENC with pkgTotal and pkgNum 0 and the
        // request id repeated as arcMsgSn.
        val mode = activeMode ?: throw PrinterException("打印机尚未连接")
        val reqId = nextSn()
        val payloadJson = JSONObject().apply {
            put("id", reqId); put("method", method); put("params", params)
        }.toString()
        val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)

        // FrameSpec is a data class, so its six fields destructure by declaration order; the when
        // only chooses the channel, the cipher and the packet fields.
        val (channel, encType, body, arcMsgSn, pkgTotal, pkgNum) = when (mode) {
            ProtocolMode.MIJIA_RC4 -> {
                val rc4 = rc4Cipher ?: throw PrinterException("RC4 密钥缺失")
                val enc = rc4.crypt(payloadBytes)
                FrameSpec(HanntoProtocol.CH_DATA, HanntoProtocol.ENCTYPE_MIJIA_RC4, enc, 0, 1, 1)
            }
            ProtocolMode.DH_AES -> {
                val key = aesSessionKey ?: throw PrinterException("AES 会话密钥缺失")
                val enc = HanntoCrypto.encryptAesEcb(key, payloadBytes)
                FrameSpec(HanntoProtocol.CH_DATA_ENC, HanntoProtocol.ENCTYPE_AES_ECB, enc, reqId, 0, 0)
            }
            else -> {
                FrameSpec(HanntoProtocol.CH_DATA, HanntoProtocol.ENCTYPE_NONE, payloadBytes, 0, 1, 1)
            }
        }

        val frame = HanntoProtocol.buildFrame(
            channel = channel, interactive = HanntoProtocol.INTERACTIVE_REQUEST, encoding = HanntoProtocol.ENC_JSON,
            msgSn = reqId, body = body, encType = encType,
            pkgTotal = pkgTotal, pkgNum = pkgNum, arcMsgSn = arcMsgSn,
        )
        writeRaw(frame)

        // Fire-and-forget: a short pause after the write, then null; callers that pass false get
        // no reply and no error check.
        if (!expectReply) {
            Thread.sleep(60)
            return null
        }

        // Only frames on the request's channel are considered, and others are dropped from the
        // queue. Bodies that fail to decrypt or to parse as JSON are skipped silently.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (isConnected) {
            val remain = deadline - System.currentTimeMillis()
            if (remain <= 0) break
            val resp = pollIncomingFrame(minOf(remain, 100L)) ?: continue
            if (resp.channel != channel) continue

            val bodyBytes = decryptFrameBody(resp, mode) ?: continue
            val text = String(bodyBytes, Charsets.UTF_8).trimEnd('\u0000')
            try {
                val json = JSONObject(text)
                // A message with a method but no id is an unsolicited event and is logged and
                // skipped. The exception is event.rpt_err with a nonzero code, which aborts the
                // call with the translated message; nonzero codes never translate to blank.
                if (!json.has("id") && json.has("method")) {
                    if (json.optString("method") == "event.rpt_err") {
                        val code = json.optJSONObject("params")?.optInt("code", 0) ?: 0
                        if (code != 0) {
                            val msg = translateErrorCode(code)
                            if (msg.isNotBlank()) throw PrinterException(msg)
                        }
                    }
                    onLog("打印机事件: ${text.take(80)}")
                    continue
                }
                // Replies with another id, such as a late answer to an earlier request, are
                // discarded.
                if (json.optInt("id", -1) == reqId) return json
            } catch (e: PrinterException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // Reached at the deadline, and also when the link drops mid-wait.
        throw PrinterException("指令 $method 响应超时")
    }

    // Returns null, which makes the caller skip the frame, when the needed key is missing or
    // decryption throws. In DH_AES mode a body is decrypted if its encType is AES ECB or it
    // arrived on CH_DATA_ENC. In RC4 mode any encType other than NONE is decrypted, and other
    // modes pass the body through.
    private fun decryptFrameBody(frame: HanntoFrame, mode: ProtocolMode): ByteArray? {
        return try {
            when (mode) {
                ProtocolMode.DH_AES -> {
                    val k = aesSessionKey ?: return null
                    if ((frame.encType == HanntoProtocol.ENCTYPE_AES_ECB) || (frame.channel == HanntoProtocol.CH_DATA_ENC)) {
                        HanntoCrypto.decryptAesEcb(k, frame.body, stripTrailingZeros = true)
                    } else {
                        frame.body
                    }
                }
                ProtocolMode.MIJIA_RC4 -> {
                    val rc = rc4Cipher ?: return null
                    if (frame.encType != HanntoProtocol.ENCTYPE_NONE) rc.crypt(frame.body) else frame.body
                }
                else -> frame.body
            }
        } catch (_: Exception) {
            null
        }
    }

    // Outside BLE_1S mode a retime request is sent first, and its failure is ignored. The result
    // comes from queryStatus, which does not rethrow RPC failures.
    fun keepAlive(): PrinterStatus {
        if (activeMode != ProtocolMode.BLE_1S) {
            try {
                rpcRaw("retime", JSONArray(), timeoutMs = 4_000L, expectReply = true)
            } catch (_: Exception) {
            }
        }
        return queryStatus(5_000L)
    }

    // Tries mixed_status with array params, then with object params. If both throw, it returns a
    // status whose connected flag is simply isConnected. A reply without a result object counts as
    // connected, with the other fields at their defaults.
    fun queryStatus(timeoutMs: Long = 6_000L): PrinterStatus {
        val resp = try {
            rpcRaw("mixed_status", JSONArray(), timeoutMs)
        } catch (e: Exception) {
            try {
                rpcRaw("mixed_status", JSONObject(), timeoutMs)
            } catch (_: Exception) {
                return PrinterStatus(connected = isConnected, activeMode = activeMode)
            }
        } ?: return PrinterStatus(connected = isConnected, activeMode = activeMode)

        val r = resp.optJSONObject("result")
            ?: return PrinterStatus(connected = true, activeMode = activeMode)

        // battery_pct wins over battery, and a negative value becomes null, e.g. -1 gives null
        // while 0 stays 0.
        val battery = when {
            r.has("battery_pct") -> r.optInt("battery_pct", -1).takeIf { it >= 0 }
            r.has("battery") -> r.optInt("battery", -1).takeIf { it >= 0 }
            else -> null
        }
        val category = r.optString("category", "")
        val subCategory = r.optString("sub_category", "")
        val errCode = r.optInt("error", 0)
        // A negative time_left becomes null; otherwise the value is multiplied by 1000, so 12
        // gives a timeLeftMs of 12000.
        val timeLeft = if (r.has("time_left")) {
            r.optLong("time_left", -1L).takeIf { it >= 0L }
        } else {
            null
        }
        return PrinterStatus(
            connected = true,
            battery = battery,
            category = category,
            subCategory = subCategory,
            errorCode = errCode,
            errorMessage = translateErrorCode(errCode),
            timeLeftMs = timeLeft?.times(1000L),
            activeMode = activeMode,
        )
    }

    /** 打印完整 JPEG。同步阻塞直到出纸完成或等待超时，返回 job_id。 */
    fun printJpeg(
        jpegBytes: ByteArray,
        copies: Int = 1,
        onProgress: (sent: Int, total: Int) -> Unit = { _, _ -> },
        onPhase: (String) -> Unit = {},
    ): Int {
        // Order matters: a status pre-check, a clean_data request for non-DH modes, print_job to
        // obtain a job id, the chunk stream, a confirm_job check for non-DH modes, and then
        // polling until the print ends.
        val mode = activeMode ?: throw PrinterException("还没连上打印机，请先选择米家 1S")
        // Copies are clamped to 1..5, e.g. 0 becomes 1 and 9 becomes 5.
        val safeCopies = copies.coerceIn(1, 5)

        onPhase("正在检查打印机状态与相纸...")
        val preSt = queryStatus(3_500L)
        // A failed status query yields errorCode 0 and a null battery, so both checks only act on
        // a real reply.
        if (preSt.errorCode != 0) {
            throw PrinterException(translateErrorCode(preSt.errorCode))
        }
        preSt.battery?.let { b ->
            if (b in 0..5) {
                throw PrinterException("打印机电量太低（仅剩 $b%），请先充电后再打")
            }
        }

        if (mode == ProtocolMode.BLE_1S || mode == ProtocolMode.MIJIA_RC4 || mode == ProtocolMode.PLAIN) {
            onPhase("正在唤醒打印通道...")
            // Sent with expectReply false, so its outcome is never checked.
            rpcRaw("clean_data", JSONObject().put("delay_times", 0), timeoutMs = 10_000L, expectReply = false)
        }

        onPhase("正在告诉打印机准备出纸...")
        val jobId = startPrintJobWithRetry(jpegBytes.size, safeCopies, mode)
        onLog("获得打印任务 job_id=$jobId, size=${jpegBytes.size}B, copies=$safeCopies")

        onPhase("正在把照片发给打印机...")
        streamFileChunks(jobId, jpegBytes, mode, onProgress)

        if (mode == ProtocolMode.BLE_1S || mode == ProtocolMode.MIJIA_RC4 || mode == ProtocolMode.PLAIN) {
            onPhase("照片发送完毕，正在核对...")
            // The reply must carry "OK" as the first element of its result array. Otherwise a
            // nonzero error code is translated, and a missing code gives a generic message.
            val confirm = rpcRaw("confirm_job", JSONArray().put(jobId), timeoutMs = 15_000L)
            if (confirm?.optJSONArray("result")?.optString(0) != "OK") {
                val ec = confirm?.optJSONObject("error")?.optInt("code", 0) ?: 0
                if (ec != 0) throw PrinterException(translateErrorCode(ec))
                throw PrinterException("传输校验未通过，请靠近打印机再试一次")
            }
        }

        onPhase("发送完成，正在预热出纸...")
        // Also returns without an exception on timeout or disconnect, so the job id is returned
        // even when completion was never seen.
        waitForPrintCompletion(jobId, mode, onPhase)

        return jobId
    }

    /** 仅在打印机正忙（[ERR_BUSY]）时退避重试；其余错误立即失败。 */
    private fun startPrintJobWithRetry(
        fileSize: Int,
        copies: Int,
        mode: ProtocolMode,
        busyTimeoutMs: Long = 25_000L,
    ): Int {
        // The channel value sent in the job parameters is 576 in DH_AES mode and 64 otherwise.
        val channel = if (mode == ProtocolMode.DH_AES) 576 else 64
        // Retries only while the error is ERR_BUSY and the 25 s deadline has not passed. Delays
        // grow by 1.5x and are capped at 3 s: 600, 900, 1350, 2025, then 3000 ms. A reply with
        // result.job_id returns at once, and any other error ends the loop immediately.
        val deadline = System.currentTimeMillis() + busyTimeoutMs
        var delayMs = 600L
        var lastErr = 0
        var lastResp: JSONObject? = null

        while (true) {
            val printJobParams = JSONObject().apply {
                put("file_size", fileSize)
                put("copies", copies)
                put("job_type", 0)
                put("channel", channel)
            }
            val resp = rpcRaw("print_job", printJobParams, timeoutMs = 20_000L)
                ?: throw PrinterException("print_job 无响应")
            lastResp = resp

            val result = resp.optJSONObject("result")
            if (result != null && result.has("job_id")) return result.getInt("job_id")

            val code = resp.optJSONObject("error")?.optInt("code", 0) ?: 0
            lastErr = code
            if (code != ERR_BUSY || System.currentTimeMillis() >= deadline) break

            Thread.sleep(delayMs)
            delayMs = (delayMs * 1.5).toLong().coerceAtMost(3000L)
        }

        // Code 0 (no job_id and no error) translates to an empty string, so the raw response is
        // shown instead.
        val detail = translateErrorCode(lastErr).ifBlank { lastResp.toString() }
        throw PrinterException("打印机拒绝任务: $detail")
    }

    // Splits the JPEG into chunks, puts the four job-id bytes from intToLEBytes in front of each,
    // and sends each as a frame numbered pkgNum 1..total. Example with CHUNK_STD 924 and a
    // 2000-byte file: total = (2000 + 923) / 924 = 3. The chunks hold 924, 924 and 152 bytes,
    // giving bodies of 928, 928 and 156 bytes.
    private fun streamFileChunks(
        jobId: Int,
        jpegBytes: ByteArray,
        mode: ProtocolMode,
        onProgress: (sent: Int, total: Int) -> Unit,
    ) {
        val chunkSize = if (mode == ProtocolMode.DH_AES) CHUNK_AES else CHUNK_STD
        val total = (jpegBytes.size + chunkSize - 1) / chunkSize
        val jobIdLe = HanntoProtocol.intToLEBytes(jobId)

        val coalesce = ByteArrayOutputStream()
        var coalescedCount = 0

        for (i in 0 until total) {
            val start = i * chunkSize
            val end = minOf(start + chunkSize, jpegBytes.size)
            val chunkData = jpegBytes.copyOfRange(start, end)

            // The job id leads every chunk body and is encrypted along with the data.
            val plainBody = ByteArray(4 + chunkData.size).also { buf ->
                System.arraycopy(jobIdLe, 0, buf, 0, 4)
                System.arraycopy(chunkData, 0, buf, 4, chunkData.size)
            }

            val frame = when (mode) {
                ProtocolMode.MIJIA_RC4 -> {
                    val rc4 = rc4Cipher ?: throw PrinterException("RC4 密钥缺失")
                    val enc = rc4.crypt(plainBody)
                    HanntoProtocol.buildFrame(
                        channel = HanntoProtocol.CH_FILE, interactive = HanntoProtocol.INTERACTIVE_REQUEST, encoding = HanntoProtocol.ENC_HEX,
                        msgSn = nextSn(), body = enc,
                        encType = HanntoProtocol.ENCTYPE_MIJIA_RC4, pkgTotal = total, pkgNum = i + 1, arcMsgSn = 0,
                    )
                }
                ProtocolMode.DH_AES -> {
                    val key = aesSessionKey ?: throw PrinterException("AES 密钥缺失")
                    val enc = HanntoCrypto.encryptAesEcb(key, plainBody)
                    // 消息 ID 与包序号共用同一个 sn
                    val sn = nextSn()
                    HanntoProtocol.buildFrame(
                        channel = HanntoProtocol.CH_FILE_ENC, interactive = HanntoProtocol.INTERACTIVE_REQUEST, encoding = HanntoProtocol.ENC_HEX,
                        msgSn = sn, body = enc,
                        encType = HanntoProtocol.ENCTYPE_AES_ECB, pkgTotal = total, pkgNum = i + 1, arcMsgSn = sn,
                    )
                }
                else -> {
                    HanntoProtocol.buildFrame(
                        channel = HanntoProtocol.CH_FILE, interactive = HanntoProtocol.INTERACTIVE_REQUEST, encoding = HanntoProtocol.ENC_HEX,
                        msgSn = nextSn(), body = plainBody,
                        encType = HanntoProtocol.ENCTYPE_NONE, pkgTotal = total, pkgNum = i + 1, arcMsgSn = 0,
                    )
                }
            }

            // BLE_1S and DH_AES buffer up to MAX_COALESCE_FRAMES frames and write them in one
            // fastBulk call; with 20 chunks, writes happen after chunks 8, 16 and 20. RC4 and
            // plain write each frame on its own, with RC4 pausing 20 ms after each.
            if (mode == ProtocolMode.BLE_1S || mode == ProtocolMode.DH_AES) {
                coalesce.write(frame)
                coalescedCount++
                val flushNow = coalescedCount >= MAX_COALESCE_FRAMES ||
                    i == total - 1
                if (flushNow) {
                    writeRaw(coalesce.toByteArray(), fastBulk = true)
                    // Empties the buffer for the next batch.
                    coalesce.reset()
                    coalescedCount = 0
                }
            } else {
                writeRaw(frame)
                if (mode == ProtocolMode.MIJIA_RC4) Thread.sleep(20)
            }

            // Progress is reported every third chunk and on the last one, e.g. a total of 7
            // reports 3, 6 and 7.
            if ((i + 1) % 3 == 0 || i == total - 1) {
                onProgress(i + 1, total)
            }
        }
    }

    /**
     * 照片发完后轮询任务状态与打印机状态，直到出纸完成、任务失败或超时。
     */
    private fun waitForPrintCompletion(
        jobId: Int,
        mode: ProtocolMode,
        onPhase: (String) -> Unit,
        timeoutMs: Long = 180_000L,
    ) {
        // Each pass sleeps 1.5 s, asks for the job state and then for the printer status; unknown
        // job states fall through to the status check. A status error with a message aborts the
        // print. Idle counts as done only after a queued, downloading, printing or processing
        // state has been seen, so an idle printer before the job starts does not end the wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        var sawProcessing = false
        while (isConnected && System.currentTimeMillis() < deadline) {
            Thread.sleep(1500)

            val jobState = queryJobState(jobId, mode)
            if (jobState != null) {
                when (jobState.lowercase()) {
                    "success", "completed", "finished" -> {
                        onPhase("打印完成!")
                        return
                    }
                    "failed", "canceled", "error", "cancelled" -> {
                        throw PrinterException("打印任务失败 ($jobState)")
                    }
                    "queued", "waiting" -> {
                        sawProcessing = true
                        onPhase("排队准备打印...")
                    }
                    "downloading" -> {
                        sawProcessing = true
                        onPhase("打印机接收中...")
                    }
                    "printing" -> {
                        sawProcessing = true
                        onPhase("正在打印出纸...")
                    }
                }
            }

            val st = queryStatus(4_000L)
            if (st.errorCode != 0 && st.errorMessage.isNotBlank()) {
                throw PrinterException(st.errorMessage)
            }
            if (st.subCategory.isNotBlank()) onPhase(st.phaseLabel())

            if (st.category.equals("processing", ignoreCase = true)) {
                sawProcessing = true
            }

            // 曾进入处理状态后回到 idle，即视为打印完成
            if (sawProcessing && st.category.equals("idle", ignoreCase = true)) {
                onPhase("打印完成!")
                return
            }
        }
    }

    // In DH_AES mode the params are {"job_id": id}, otherwise [id]. It returns the job_state of
    // the result entry whose job_id matches, or of the sole entry when there is exactly one. A
    // blank state, a missing result or any exception yields null.
    private fun queryJobState(jobId: Int, mode: ProtocolMode): String? {
        return try {
            val params = if (mode == ProtocolMode.DH_AES) {
                JSONObject().put("job_id", jobId)
            } else {
                JSONArray().put(jobId)
            }
            val resp = rpcRaw("job_info", params, timeoutMs = 5000L) ?: return null
            val arr = resp.optJSONArray("result") ?: return null
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optInt("job_id", -1) == jobId || arr.length() == 1) {
                    return o.optString("job_state", "").takeIf { it.isNotBlank() }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    // 0 maps to an empty string, which callers treat as no error. Codes 1-8 share their message
    // with the 10x and 100x forms, e.g. 2, 102 and 1002 give the same text, and any other nonzero
    // code gets a generic message that includes the code.
    private fun translateErrorCode(code: Int): String {
        return when (code) {
            0 -> ""
            ERR_BUSY -> "打印机正忙，请等上一张出完再试"
            -8201 -> "打印机尚未激活，请先在米家 App 配对一次后再直连"
            1, 101, 1001 -> "打印机没纸啦！请滑开顶盖装入 ZINK 相纸（蓝卡条码朝下）"
            2, 102, 1002 -> "相纸卡住啦！请滑开顶盖轻轻取出卡纸，合紧后再试"
            3, 103, 1003 -> "打印机盖子没合紧，请把顶盖推到位后再打印"
            4, 104, 1004 -> "打印机电量太低啦，请先插上充电线充一会儿电"
            5, 105, 1005 -> "打印头太烫啦，请让打印机休息 1 分钟凉一下再打"
            6, 106, 1006 -> "请放入相纸自带的蓝色校准卡（条码朝下）进行校准"
            7, 107, 1007 -> "相纸或校准卡不匹配，请使用米家原装 50×76mm 相纸"
            8, 108, 1008 -> "照片文件异常，请换一张照片试试"
            else -> "打印机提示异常（代码 $code），请检查相纸、盖子和电量"
        }
    }

    @Synchronized
    override fun close() {
        // The BLE transport closes first. sppRunning is then cleared before the streams close, so
        // the reader thread sees the flag false when its blocked read fails. Each stream and the
        // socket close separately with errors ignored, so one failure does not stop the rest. Keys
        // and mode are dropped, so no RPC can be sent until the next connect.
        bleTransport?.close()
        bleTransport = null
        sppRunning.set(false)
        try { input?.close() } catch (_: Exception) {}
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        input = null; output = null; socket = null
        readerThread?.interrupt(); readerThread = null
        activeMode = null
        aesSessionKey = null
        rc4Cipher = null
    }

    companion object {
        /**
         * Parsed once from HanntoProtocol's string.
         */
        private val SPP_UUID: UUID = UUID.fromString(HanntoProtocol.SPP_UUID_STR)
        /**
         * Chunk payload sizes: CHUNK_AES in DH_AES mode and CHUNK_STD otherwise; each body is 4
         * bytes larger because of the job id.
         */
        private const val CHUNK_STD = 924
        private const val CHUNK_AES = 988
        /**
         * The largest number of file frames joined into one BLE_1S or DH_AES write.
         */
        private const val MAX_COALESCE_FRAMES = 8
        /**
         * The only error code for which print_job is retried.
         */
        private const val ERR_BUSY = -8006
    }

    // Per-mode frame fields chosen in rpcRaw before buildFrame; rpcRaw destructures them by
    // position, so the field order must stay in step with that call.
    private data class FrameSpec(
        val channel: Int,
        val encType: Int,
        val body: ByteArray,
        val arcMsgSn: Int,
        val pkgTotal: Int,
        val pkgNum: Int,
    )
}
