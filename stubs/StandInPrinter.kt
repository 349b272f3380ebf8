/*
 * STAND-IN: a ZINK photo printer for Robolectric. The real printer is a device and is not rebuilt;
 * this answers the app's own Hannto frames and JSON-RPC behind Robolectric's Bluetooth shadows, so
 * HanntoPrinterClient, BleUartTransport and the print flow run their real code. Classic SPP
 * (PLAIN, MIJIA_RC4 with [token], DH_AES with the server side of the DH handshake) goes through
 * ShadowBluetoothSocket's pipes; BLE UART goes through ShadowBluetoothGatt. Each finished job's
 * JPEG is kept in [printed].
 */
package com.qualerix.miprinter.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.qualerix.miprinter.printer.BleUartTransport
import com.qualerix.miprinter.printer.FrameStreamBuffer
import com.qualerix.miprinter.printer.HanntoCrypto
import com.qualerix.miprinter.printer.HanntoFrame
import com.qualerix.miprinter.printer.HanntoProtocol
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Shadows.shadowOf

class StandInPrinter(
    private val device: BluetoothDevice,
    /** The printer's own 24-hex Miio token; RC4 requests under another key go unanswered. */
    var token: String? = null,
    /** Whether the BLE UART service is there (a 1S); without it AUTO falls back to SPP. */
    var ble: Boolean = true,
    /** Whether SPP answers the DH handshake; without it AUTO goes on to RC4 / PLAIN. */
    var dh: Boolean = true,
) {
    val printed = CopyOnWriteArrayList<ByteArray>()
    var battery = 80
    /** Answer the next print_job with the busy error once. */
    @Volatile var busyOnce = false
    var onPrinted: (ByteArray) -> Unit = {}

    private val rnd = SecureRandom()
    @Volatile private var running = false
    private var sppFeeder: OutputStream? = null
    private var bleLink: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    // Session state: DH secrets, AES key, and the current job.
    private var dhP = BigInteger.ZERO
    private var dhA = BigInteger.ZERO
    private var dhPHex = ByteArray(0)
    private var aesKey: ByteArray? = null
    private var jobSeq = 100
    private var jobId = 0
    private var jobSize = 0
    private var jobData = ByteArrayOutputStream()
    private var jobState = ""
    private var jobPolls = 0

    fun start(): StandInPrinter {
        running = true
        Thread(::serveSpp, "StandInPrinterSpp").apply { isDaemon = true; start() }
        shadowOf(device).setGattConnectionInterceptor { gatt -> onGattConnection(gatt) }
        return this
    }

    fun stop() {
        running = false
        sleep()
    }

    /** Drops the current link, as the printer does when it goes to sleep. */
    fun sleep() {
        try { sppFeeder?.close() } catch (_: IOException) {}
        bleLink?.let { (gatt, cb) -> cb.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED) }
        bleLink = null
    }

    // ── Classic SPP: one session per socket the app connects ──

    private fun serveSpp() {
        while (running) {
            val socket = device.createRfcommSocketToServiceRecord(UUID.fromString(HanntoProtocol.SPP_UUID_STR))
            val shadow = shadowOf(socket)
            val sink = shadow.outputStreamSink
            val feeder = shadow.inputStreamFeeder
            sppFeeder = feeder
            val parser = FrameStreamBuffer()
            val buf = ByteArray(2048)
            newSession()
            while (running) {
                val n = try {
                    sink.read(buf)
                } catch (e: IOException) {
                    // The pipe reports a dead writer thread between the app's writes; wait for more.
                    if (e.message == "Pipe closed") -1 else { Thread.sleep(20); 0 }
                }
                if (n < 0) break
                if (n == 0) continue
                for (f in parser.appendAndParse(buf, n)) {
                    try {
                        handle(f) { bytes -> feeder.write(bytes); feeder.flush() }
                    } catch (_: IOException) {
                    }
                }
            }
            sppFeeder = null
            ShadowBluetoothDevice.reset()
        }
    }

    // ── BLE UART through the GATT shadows ──

    private fun onGattConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (!ble) {
            app.onConnectionStateChange(gatt, 257, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        val service = BluetoothGattService(BleUartTransport.SERVICE_UART, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(BleUartTransport.CHAR_TO_PRINTER,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(BleUartTransport.CHAR_FROM_PRINTER,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val parser = FrameStreamBuffer()
        newSession()
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                val bytes = ch.value ?: ByteArray(0)
                for (f in parser.appendAndParse(bytes)) handle(f) { app.onCharacteristicChanged(g, rx, it) }
                app.onCharacteristicWrite(g, ch, status)
            }
        }
        bleLink = gatt to shadow.gattCallback
        shadow.notifyConnection(device.address)
    }

    // ── Frames and JSON-RPC ──

    private fun newSession() {
        aesKey = null
    }

    private fun handle(f: HanntoFrame, send: (ByteArray) -> Unit) {
        when {
            f.channel == HanntoProtocol.CH_AUTH && f.interactive == HanntoProtocol.INTERACTIVE_CLIENT_HELLO_DH ->
                if (dh) send(serverHello(f.msgSn))
            f.channel == HanntoProtocol.CH_AUTH && f.interactive == HanntoProtocol.INTERACTIVE_CLIENT_CONFIRM_DH ->
                send(serverConfirm(f))
            f.channel == HanntoProtocol.CH_DATA || f.channel == HanntoProtocol.CH_DATA_ENC -> {
                val body = decrypt(f)?.let { String(it, Charsets.UTF_8).trimEnd('\u0000') } ?: return
                val req = try { JSONObject(body) } catch (_: Exception) { return }
                val reply = rpc(req.optString("method"), req.opt("params")).put("id", req.optInt("id"))
                send(encryptReply(f, reply.toString().toByteArray(Charsets.UTF_8)))
            }
            f.channel == HanntoProtocol.CH_FILE || f.channel == HanntoProtocol.CH_FILE_ENC -> {
                val body = decrypt(f) ?: return
                if (body.size < 4) return
                jobData.write(body, 4, body.size - 4)
                // Over DH_AES no confirm_job comes: the last byte starts the print.
                if (f.channel == HanntoProtocol.CH_FILE_ENC && jobData.size() >= jobSize) startPrinting()
            }
        }
    }

    private fun decrypt(f: HanntoFrame): ByteArray? = when (f.encType) {
        HanntoProtocol.ENCTYPE_MIJIA_RC4 -> token?.let { HanntoCrypto.Rc4Cipher.fromHexToken(it).crypt(f.body) }
        HanntoProtocol.ENCTYPE_AES_ECB -> aesKey?.let { HanntoCrypto.decryptAesEcb(it, f.body) }
        else -> f.body
    }

    private fun encryptReply(req: HanntoFrame, json: ByteArray): ByteArray {
        val body = when (req.encType) {
            HanntoProtocol.ENCTYPE_MIJIA_RC4 -> HanntoCrypto.Rc4Cipher.fromHexToken(token!!).crypt(json)
            HanntoProtocol.ENCTYPE_AES_ECB -> HanntoCrypto.encryptAesEcb(aesKey!!, json)
            else -> json
        }
        return HanntoProtocol.buildFrame(req.channel, HanntoProtocol.INTERACTIVE_RESPONSE, HanntoProtocol.ENC_JSON,
            req.msgSn, body, req.encType, 1, 1, req.msgSn)
    }

    /** ServerHello body: g (4 chars, zero-padded), p and Ra = g^a mod p (16 hex chars each). */
    private fun serverHello(sn: Int): ByteArray {
        dhP = BigInteger.probablePrime(64, rnd)
        dhA = BigInteger(60, rnd).add(BigInteger.TWO)
        val g = BigInteger.valueOf(5)
        dhPHex = hex16(dhP)
        val body = ByteArray(36)
        body[0] = '5'.code.toByte()
        System.arraycopy(dhPHex, 0, body, 4, 16)
        System.arraycopy(hex16(g.modPow(dhA, dhP)), 0, body, 20, 16)
        return HanntoProtocol.buildFrame(HanntoProtocol.CH_AUTH, HanntoProtocol.INTERACTIVE_SERVER_HELLO_DH,
            HanntoProtocol.ENC_JSON, sn, body, 0, 0, 0, sn)
    }

    /** K = RB^a mod p; the client proves it holds K by sending AES(K, p). */
    private fun serverConfirm(f: HanntoFrame): ByteArray {
        val rb = BigInteger(String(f.body, 0, 16, Charsets.US_ASCII), 16)
        val kHex = rb.modPow(dhA, dhP).toString(16).uppercase().toByteArray(Charsets.US_ASCII)
        val key = kHex.copyOf(16)
        val proof = HanntoCrypto.encryptAesEcb(key, dhPHex)
        val ok = proof.contentEquals(f.body.copyOfRange(16, 32))
        if (ok) aesKey = key
        return HanntoProtocol.buildFrame(HanntoProtocol.CH_AUTH, HanntoProtocol.INTERACTIVE_SERVER_CONFIRM_DH,
            HanntoProtocol.ENC_JSON, f.msgSn, (if (ok) "ok" else "fail").toByteArray(Charsets.US_ASCII), 0, 0, 0, f.msgSn)
    }

    private fun hex16(n: BigInteger): ByteArray =
        n.toString(16).uppercase().padStart(16, '0').toByteArray(Charsets.US_ASCII)

    private fun rpc(method: String, params: Any?): JSONObject = when (method) {
        "mixed_status" -> JSONObject().put("result", JSONObject()
            .put("battery", battery)
            .put("category", if (jobState == "printing") "processing" else "idle")
            .put("sub_category", if (jobState == "printing") "printing" else "idle")
            .put("error", 0)
            .put("time_left", if (jobState == "printing") 30 else 0))
        "retime", "clean_data" -> JSONObject().put("result", JSONArray().put("OK"))
        "print_job" -> if (busyOnce) {
            busyOnce = false
            rpcError(-8006)
        } else {
            val p = params as JSONObject
            jobId = ++jobSeq
            jobSize = p.getInt("file_size")
            jobData = ByteArrayOutputStream()
            jobState = "downloading"
            JSONObject().put("result", JSONObject().put("job_id", jobId))
        }
        "confirm_job" -> if (jobData.size() >= jobSize && jobSize > 0) {
            startPrinting()
            JSONObject().put("result", JSONArray().put("OK"))
        } else {
            rpcError(1008)
        }
        "job_info" -> {
            // One poll shows the paper coming out, the next one finds it done.
            if (jobState == "printing" && jobPolls++ >= 1) finishJob()
            JSONObject().put("result", JSONArray().put(JSONObject().put("job_id", jobId).put("job_state", jobState)))
        }
        else -> rpcError(-32601)
    }

    private fun rpcError(code: Int) = JSONObject().put("error", JSONObject().put("code", code))

    private fun startPrinting() {
        if (jobState != "downloading") return
        jobState = "printing"
        jobPolls = 0
    }

    private fun finishJob() {
        jobState = "finished"
        val jpeg = jobData.toByteArray().copyOf(jobSize)
        printed.add(jpeg)
        onPrinted(jpeg)
    }
}
