/*
 * STAND-IN HOST: starts the real MainActivity under Robolectric (the host here) with one bonded
 * stand-in printer, photos copied from the folder given as the first argument, and typed commands
 * from stdin: LEFT RIGHT UP DOWN ENTER BACK, `tap VIEW_ID|DOCK_LABEL`, `shot FILE.png`,
 * `config mac=.. name=.. mode=.. token=..` (sent as the ACTION_CONFIG broadcast), `CAMERA [FILE.jpg]`
 * (the camera key, answered by the stand-in camera app below) and `quit`.
 * The ticker, printer header and print detail are printed whenever they change.
 */
package com.qualerix.miprinter.stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualerix.miprinter.MainActivity
import com.qualerix.miprinter.R
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val STAND_IN_MAC = "AA:BB:CC:DD:EE:01"
const val STAND_IN_TOKEN = "00112233445566778899aabb"

fun main(args: Array<String>) {
    System.setProperty("qualerix.photos", args.getOrNull(0) ?: "")
    val result = JUnitCore.runClasses(LauncherSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Sets up the host side: Bluetooth on, one bonded stand-in printer, permissions granted. */
fun hostWithStandInPrinter(): StandInPrinter {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(STAND_IN_MAC)
    shadowOf(device).setName("Mi Portable Photo Printer (stand-in)")
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(setOf(device))
    return StandInPrinter(device, STAND_IN_TOKEN).start()
}

/**
 * Robolectric's native runtime fills its JNI class table on the first file decode and aborts the VM
 * when two threads do that at once (the app renders on several); one decode here does it first.
 */
fun warmUpNativeDecoder() {
    val empty = File.createTempFile("warm-up", ".jpg")
    BitmapFactory.decodeFile(empty.path)
    empty.delete()
}

/**
 * STAND-IN CAMERA APP: answers the capture request the activity started last by writing [jpeg]'s
 * bytes through its EXTRA_OUTPUT uri and returning RESULT_OK, or with no [jpeg], RESULT_CANCELED.
 */
fun answerCapture(activity: Activity, jpeg: File?) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return println("no capture request")
    val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    jpeg?.let { activity.contentResolver.openOutputStream(output)!!.use { out -> out.write(it.readBytes()) } }
    shadowOf(activity).receiveResult(request.intent, if (jpeg != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h400dp-land")
class LauncherSession {
    @Test
    fun run() {
        val printer = hostWithStandInPrinter()
        val app = RuntimeEnvironment.getApplication()
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { mkdirs() }
        File(System.getProperty("qualerix.photos") ?: "").listFiles()?.filter { it.isFile }?.forEach {
            it.copyTo(File(pictures, it.name), overwrite = true)
        }
        printer.onPrinted = { jpeg ->
            val out = File("target/stand-in-printed-${printer.printed.size}.jpg")
            out.writeBytes(jpeg)
            println("[stand-in printer] printed ${jpeg.size} bytes → ${out.path}")
        }
        println("[stand-in printer] $STAND_IN_MAC, token $STAND_IN_TOKEN, BLE + SPP")
        warmUpNativeDecoder()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val lines = LinkedBlockingQueue<String>()
        Thread({
            while (true) lines.put(readlnOrNull() ?: "quit")
        }, "stdin").apply { isDaemon = true; start() }

        var shown = ""
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            val texts = listOf(R.id.tvStatusTicker, R.id.tvPrinterHeader, R.id.tvPrintDetail)
                .map { activity.requireViewById<TextView>(it).text.toString() }
            val now = "ticker: ${texts[0]}\nprinter: ${texts[1]}\nprint: ${texts[2]}"
            if (now != shown) { println(now); shown = now }
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            println("> $line")
            when (word.uppercase()) {
                "QUIT" -> break
                "LEFT", "RIGHT", "UP", "DOWN", "ENTER", "BACK", "CAMERA" -> {
                    val code = KeyEvent.keyCodeFromString(if (word.uppercase() in listOf("ENTER", "BACK", "CAMERA")) word.uppercase() else "DPAD_${word.uppercase()}")
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    if (code == KeyEvent.KEYCODE_CAMERA) answerCapture(activity, rest.takeIf { it.isNotEmpty() }?.let(::File))
                }
                "TAP" -> findTarget(activity, rest)?.performClick() ?: println("no view $rest")
                "SHOT" -> {
                    val root = activity.window.decorView
                    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bmp))
                    File(rest).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("saved $rest")
                }
                "CONFIG" -> {
                    val intent = Intent("com.qualerix.miprinter.ACTION_CONFIG")
                    rest.split(' ').filter { '=' in it }.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
                    activity.sendBroadcast(intent)
                }
                else -> println("commands: LEFT RIGHT UP DOWN ENTER BACK | CAMERA [FILE.jpg] | tap VIEW_ID | shot FILE.png | config k=v.. | quit")
            }
            shown = ""
        }
        controller.pause().stop().destroy()
        printer.stop()
    }

    private fun findTarget(activity: MainActivity, name: String): View? {
        val id = try { R.id::class.java.getField(name).getInt(null) } catch (_: Exception) { 0 }
        if (id != 0) return activity.findViewById(id)
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        return found.firstOrNull { it.isClickable } ?: found.firstOrNull()
    }
}
