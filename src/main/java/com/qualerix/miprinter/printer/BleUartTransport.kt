/*
 * Opens a BLE GATT link to the printer's serial-style service, sends bytes through one
 * characteristic and turns notifications from another into parsed frames. connect blocks on a
 * chain of latches that the GATT callback releases: connection, service discovery, MTU, then the
 * notification subscription. write splits data into MTU-sized chunks and waits on writeResults for
 * each chunk's status, so chunks go out one at a time. Notified bytes pass through onRxBytes into
 * a FrameStreamBuffer and queue as HanntoFrame objects that callers take with pollFrame; close
 * tears the link down once.
 */
package com.qualerix.miprinter.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BLE 串口服务直连。
 * 写 0x8841 = 发往打印机，订阅 0x1e4d = 打印机上报。
 */
class BleUartTransport(
    private val context: Context,
    private val onLog: (String) -> Unit = {}
) : Closeable {

    // Set in connect and cleared in close; write checks the handle and the TX characteristic
    // before sending.
    private var gatt: BluetoothGatt? = null
    private var txChar: BluetoothGattCharacteristic? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    // Written on the callback thread during service discovery and read by connect and write, hence
    // volatile.
    @Volatile private var txSupportsNoResponse = false
    @Volatile private var serviceFound = false
    @Volatile private var subscribedOk = false

    // connected follows the link state reported by the callback; closed makes close run its
    // teardown only once and keeps isConnected false afterwards.
    private val connected = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    // Default ATT MTU of 23, raised only when the peer grants more; write sizes chunks from it.
    @Volatile private var mtu = 23

    // Each latch is single-use, so one instance supports one connect; a failed or dropped link
    // releases all of them so no waiter sits out its full timeout.
    private val connectLatch = CountDownLatch(1)
    private val mtuLatch = CountDownLatch(1)
    private val servicesLatch = CountDownLatch(1)
    private val subscribeLatch = CountDownLatch(1)
    // Holds write statuses from onCharacteristicWrite; the disconnect path offers -1 so a waiting
    // write gets a non-success value.
    private val writeResults = LinkedBlockingQueue<Int>()
    private val streamBuf = FrameStreamBuffer()
    private val frameQueue = LinkedBlockingQueue<HanntoFrame>()

    val isConnected: Boolean get() = connected.get() && !closed.get() && gatt != null

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice, timeoutMs: Long = 10_000) {
        onLog("正在通过 BLE GATT 连接 ${device.name ?: device.address}...")
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                onLog("BLE onConnectionStateChange status=$status newState=$newState")
                // Discovery starts only after a successful connect; if it cannot start, the
                // services latch is released at once and connect fails on serviceFound instead of
                // timing out.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connected.set(true)
                    connectLatch.countDown()
                    if (!g.discoverServices()) servicesLatch.countDown()
                } else {
                    // Any other state or a failed status counts as a drop: every latch is released
                    // and -1 is queued so connect or write return promptly and fail their checks.
                    connected.set(false)
                    connectLatch.countDown()
                    mtuLatch.countDown()
                    servicesLatch.countDown()
                    subscribeLatch.countDown()
                    writeResults.offer(-1)
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
                // A failed status or a value of 23 or less keeps the old mtu; the latch is
                // released either way.
                if (status == BluetoothGatt.GATT_SUCCESS && newMtu > 23) mtu = newMtu
                mtuLatch.countDown()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // Logs only the first 8 characters of each service UUID.
                val uuids = g.services?.joinToString(",") { it.uuid.toString().take(8) } ?: "none"
                onLog("BLE onServicesDiscovered status=$status services=[$uuids]")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val printSvc = g.getService(SERVICE_UART)
                    val tx = printSvc?.getCharacteristic(CHAR_TO_PRINTER)
                    val rx = printSvc?.getCharacteristic(CHAR_FROM_PRINTER)
                    // Both characteristics must exist in the service; otherwise serviceFound stays
                    // false and connect rejects the device.
                    if (tx != null && rx != null) {
                        txChar = tx
                        rxChar = rx
                        // Decides whether write may pipeline chunks without waiting for
                        // acknowledgements.
                        txSupportsNoResponse =
                            (tx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        serviceFound = true
                        onLog("BLE TX props=0x${tx.properties.toString(16)} noResp=$txSupportsNoResponse")
                    }
                }
                servicesLatch.countDown()
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Only the CCCD is written in this code, so any descriptor write result is taken
                // as the subscription result.
                subscribedOk = status == BluetoothGatt.GATT_SUCCESS
                subscribeLatch.countDown()
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                writeResults.offer(status)
            }

            // Older callback form reads the value from the characteristic; the three-argument
            // overload receives it directly.
            @Deprecated("Deprecated in Android 13")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                val value = characteristic.value ?: return
                onRxBytes(value)
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                onRxBytes(value)
            }
        }

        // autoConnect is false, so a direct connection is attempted, and TRANSPORT_LE forces LE
        // rather than classic Bluetooth.
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw PrinterException("无法发起 BLE GATT 连接")
        gatt = g

        // A timeout and a failed connect share this path: the handle is closed before throwing.
        if (!connectLatch.await(timeoutMs, TimeUnit.MILLISECONDS) || !connected.get()) {
            close()
            throw PrinterException("没连上打印机，请确认米家 1S 已开机且就在附近")
        }
        if (!servicesLatch.await(timeoutMs, TimeUnit.MILLISECONDS) || !serviceFound) {
            close()
            throw PrinterException("这个蓝牙设备不是米家打印机，请点「设备」重选米家 1S")
        }

        // 247 allows 244-byte payloads, the upper clamp in write; if the request cannot start, mtu
        // stays 23, and the 3-second wait's outcome is ignored.
        if (g.requestMtu(247)) {
            mtuLatch.await(3_000, TimeUnit.MILLISECONDS)
        }
        // Connection priority and the 2M PHY are best-effort; exceptions are swallowed and setup
        // continues.
        try {
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        } catch (_: Exception) {
        }
        try {
            g.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
            )
        } catch (_: Exception) {
        }

        onLog("BLE 已发现打印服务, MTU=$mtu, noResp=$txSupportsNoResponse")

        val rx = rxChar ?: throw PrinterException("BLE 接收特征缺失")
        g.setCharacteristicNotification(rx, true)
        val cccd = rx.getDescriptor(CCCD_UUID)
        // Without a CCCD the subscription wait is skipped and connect still succeeds; with one,
        // the descriptor write must report success within 5 seconds.
        if (cccd != null) {
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            writeDescriptorCompat(g, cccd, enable)
            if (!subscribeLatch.await(5_000, TimeUnit.MILLISECONDS) || !subscribedOk) {
                close()
                throw PrinterException("启用 BLE 通知订阅失败")
            }
        }
        onLog("BLE 打印通道就绪 (MTU=$mtu)")
    }

    // Runs on the GATT callback thread; the lock makes appending and parsing one step, so a frame
    // split across notifications is joined in order.
    private fun onRxBytes(bytes: ByteArray) {
        Log.i("QualerixMiPrinter", "BLE RX (${bytes.size}B): ${HanntoCrypto.bytesToHex(bytes)}")
        synchronized(streamBuf) {
            for (f in streamBuf.appendAndParse(bytes, bytes.size)) {
                Log.i("QualerixMiPrinter", "BLE FRAME ch=${f.channel} int=${f.interactive} enc=${f.encType} ok=${f.checksumOk}")
                frameQueue.offer(f)
            }
        }
    }

    /**
     * @param fastBulk true 时用 NO_RESPONSE 流水线发送，仅最后一包用带确认写。
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun write(data: ByteArray, fastBulk: Boolean = false) {
        val g = gatt ?: throw PrinterException("BLE 未连接")
        val tx = txChar ?: throw PrinterException("BLE 发送特征缺失")
        if (!isConnected) throw PrinterException("BLE 已断开")
        if (data.size <= 200) Log.d("QualerixMiPrinter", "BLE TX (${data.size}B)")
        // Payload is mtu minus the 3-byte ATT header, clamped to 20..244; at mtu 23 chunks are 20
        // bytes, and 1000 bytes at mtu 247 go as 244, 244, 244, 244, 24.
        val maxChunk = (mtu - 3).coerceIn(20, 244)
        var offset = 0
        // Pipelining needs both the caller's request and TX support; the final chunk always uses a
        // default acknowledged write.
        val usePipelinedNoResp = fastBulk && txSupportsNoResponse
        while (offset < data.size) {
            if (!isConnected) throw PrinterException("BLE 写入中断")
            val len = minOf(maxChunk, data.size - offset)
            val slice = data.copyOfRange(offset, offset + len)
            val isLastPacket = offset + len >= data.size
            val writeType = when {
                usePipelinedNoResp && !isLastPacket ->
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else ->
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            // Statuses left from earlier writes are dropped so the poll below sees only this
            // chunk's result.
            writeResults.clear()
            val ok = writeCharacteristicCompat(g, tx, slice, writeType)
            if (!ok) throw PrinterException("BLE 写入启动失败")
            // Every chunk, whatever its write type, waits up to 5 seconds for a status; a -1 from
            // a disconnect fails the write.
            val status = writeResults.poll(5_000, TimeUnit.MILLISECONDS)
                ?: throw PrinterException("蓝牙发送超时，请靠近打印机后重试")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw PrinterException("蓝牙中途断开了，请靠近打印机并检查电量后重试")
            }
            offset += len
        }
    }

    // Returns null when no frame arrives within the timeout.
    fun pollFrame(timeoutMs: Long): HanntoFrame? = frameQueue.poll(timeoutMs, TimeUnit.MILLISECONDS)

    @Suppress("DEPRECATION")
    private fun writeCharacteristicCompat(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int
    ): Boolean {
        // From API 33 the call returns a status code compared with GATT_SUCCESS; before that, type
        // and value are set on the characteristic object and a boolean is returned.
        return if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(ch, value, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            ch.writeType = writeType
            ch.value = value
            g.writeCharacteristic(ch)
        }
    }

    @Suppress("DEPRECATION")
    private fun writeDescriptorCompat(g: BluetoothGatt, desc: BluetoothGattDescriptor, value: ByteArray): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(desc, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            desc.value = value
            g.writeDescriptor(desc)
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    override fun close() {
        // Only the first call tears down; later calls return at once.
        if (closed.getAndSet(true)) return
        connected.set(false)
        try {
            // disconnect and close are each attempted even if the other throws.
            gatt?.disconnect()
        } catch (_: Exception) {
        }
        try {
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
        txChar = null
        rxChar = null
        writeResults.offer(-1)
    }

    companion object {
        /**
         * The TX and RX characteristics are looked up in this service; CCCD_UUID is the standard
         * Client Characteristic Configuration descriptor that enables notifications.
         */
        val SERVICE_UART: UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455")
        val CHAR_TO_PRINTER: UUID = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3")
        val CHAR_FROM_PRINTER: UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
