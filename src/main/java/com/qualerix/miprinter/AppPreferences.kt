/*
 * Exposes one private SharedPreferences store as typed properties: each getter reads its key on
 * every access, and each setter writes the value back with apply(), so this object holds no values
 * of its own. Enum settings are stored by constant name and fall back to a fixed default when the
 * key is missing or its value no longer matches a constant. The copy count is clamped when it is
 * read and when it is written, and the pair code is created the first time it is read.
 */
package com.qualerix.miprinter

import android.content.Context
import android.content.SharedPreferences
import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.WatermarkStyle
import com.qualerix.miprinter.printer.ProtocolMode
import java.security.SecureRandom

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("qualerix_mi_printer_prefs", Context.MODE_PRIVATE)

    var printerMac: String?
        get() = prefs.getString("printer_mac", null)
        set(value) = prefs.edit().putString("printer_mac", value).apply()

    var printerName: String?
        get() = prefs.getString("printer_name", null)
        set(value) = prefs.edit().putString("printer_name", value).apply()

    /**
     * Surrounding whitespace is trimmed before the token is stored, so it reads back without it;
     * null is stored as given.
     */
    var miioToken: String?
        get() = prefs.getString("miio_token", null)
        set(value) = prefs.edit().putString("miio_token", value?.trim()).apply()

    // Defaults to AUTO when unset or unknown
    var protocolMode: ProtocolMode
        get() = try {
            // valueOf throws for a stored name that no longer matches a constant, and the catch
            // below turns that into AUTO.
            ProtocolMode.valueOf(prefs.getString("protocol_mode", ProtocolMode.AUTO.name)!!)
        } catch (e: Exception) {
            ProtocolMode.AUTO
        }
        set(value) = prefs.edit().putString("protocol_mode", value.name).apply()

    var photoStyle: PhotoStyle
        get() = try {
            PhotoStyle.valueOf(prefs.getString("photo_style", PhotoStyle.ZINK_ENHANCE.name)!!)
        } catch (e: Exception) {
            PhotoStyle.ZINK_ENHANCE
        }
        set(value) = prefs.edit().putString("photo_style", value.name).apply()

    var paperLayout: PaperLayout
        get() = try {
            PaperLayout.valueOf(prefs.getString("paper_layout", PaperLayout.POLAROID.name)!!)
        } catch (e: Exception) {
            PaperLayout.POLAROID
        }
        set(value) = prefs.edit().putString("paper_layout", value.name).apply()

    var watermarkStyle: WatermarkStyle
        get() = try {
            WatermarkStyle.valueOf(prefs.getString("watermark_style", WatermarkStyle.QUALERIX_DATE.name)!!)
        } catch (e: Exception) {
            WatermarkStyle.QUALERIX_DATE
        }
        set(value) = prefs.edit().putString("watermark_style", value.name).apply()

    /**
     * Stays within 1 to 5 on both sides: setting 9 stores 5, and a stored 0 reads as 1.
     */
    var copies: Int
        get() = prefs.getInt("copies", 1).coerceIn(1, 5)
        set(value) = prefs.edit().putInt("copies", value.coerceIn(1, 5)).apply()

    // Generates and stores a random 4-character pairing code on first use.
    val pairCode: String
        get() {
            val existing = prefs.getString("pair_code", null)
            // A blank stored code, or one shorter than four characters, is replaced rather than
            // returned.
            if (!existing.isNullOrBlank() && existing.length >= 4) return existing
            val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
            val rnd = SecureRandom()
            // Four draws from a 32-character alphabet give 32^4 = 1,048,576 possible codes.
            val code = List(4) { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
            prefs.edit().putString("pair_code", code).apply()
            return code
        }

    /**
     * Trailing slashes are stripped when the value is written, so a value ending in "/" is stored
     * without it.
     */
    var cloudRelayBaseUrl: String
        get() = prefs.getString("cloud_relay_base_url", "https://relay.example/print") ?: "https://relay.example/print"
        set(value) = prefs.edit().putString("cloud_relay_base_url", value.trimEnd('/')).apply()
}
