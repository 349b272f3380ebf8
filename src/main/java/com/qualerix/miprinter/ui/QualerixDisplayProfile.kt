/*
 * Picks a HUD palette for the current device from its build identifiers and screen size. detect
 * lowercases the Build model, device, product and brand strings and reads the pixel size of the
 * display. From these it derives three flags: whether the device is a Qualerix, whether it is tagged
 * as color and whether it is mono. An optional override or a fixed order of rules turns these
 * flags into one full-color decision, which also picks a size-bearing label. It then returns one
 * of two fixed palettes that differ only in their colors, keeping no state between calls.
 */
package com.qualerix.miprinter.ui

import android.content.Context
import android.graphics.Color
import android.os.Build

/**
 * 运行时识别 Qualerix 眼镜型号与光波导显示特性，并返回对应 HUD 配色。
 *
 * 设计目标：
 * - 普通 Android 机（非 Qualerix）：按全彩 HUD 处理，避免被错误套上绿色 mono 方案。
 * - Qualerix Glasses 2（绿色单色波导）：使用高对比、偏亮的单色绿配色。
 * - Qualerix Color（如果存在彩色波导机型）：保留全彩 HUD 青蓝双色方案。
 */
object QualerixDisplayProfile {

    /**
     * A non-null forceFullColorOverride bypasses every heuristic below, but the label is still
     * chosen from isQualerix and the glasses2 markers.
     */
    fun detect(context: Context, forceFullColorOverride: Boolean? = null): QualerixHudTheme {
        // Missing Build fields become empty strings, so every contains or equality check on them
        // simply fails instead of throwing.
        val model   = Build.MODEL?.lowercase() ?: ""
        val device  = Build.DEVICE?.lowercase() ?: ""
        val product = Build.PRODUCT?.lowercase() ?: ""
        val brand   = Build.BRAND?.lowercase() ?: ""

        // The width and height are raw pixel counts, and the 480, 400 and 500 thresholds below
        // compare against them directly.
        val dm = context.resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels

        // An "rg-" model prefix or a device name containing "glasses" counts as Qualerix even when
        // the brand does not say so.
        val isQualerix = brand.contains("qualerix") || model.contains("qualerix") || model.startsWith("rg-") || device.contains("glasses")

        // 彩色机型标记：型号 / 设备 / 产品名里带 color。
        val explicitlyColor = model.contains("color") || device.contains("color") || product.contains("color")

        // 单色绿波导：带 glasses2 标记、型号 rg-glasses / 设备 glasses，或小分辨率屏幕。
        val explicitlyMono = isQualerix && !explicitlyColor && (
            device.contains("glasses2") ||
            model.contains("glasses2") ||
            model == "rg-glasses" ||
            device == "glasses" ||
            (w <= 480 && h <= 400)
        )

        // 屏幕是否支持宽色域；查询失败按不支持处理
        val isWideColorDisplay = try {
            // Any exception from the query yields false, so an error only removes the wide-gamut
            // reason for full color.
            context.resources.configuration.isScreenWideColorGamut
        } catch (e: Exception) {
            false
        }

        // 判定顺序：显式覆盖 > 彩色标记 > 宽屏 Qualerix > 单色标记 > 宽色域 > 非 Qualerix 即全彩
        val fullColor = forceFullColorOverride ?: when {
            explicitlyColor -> true
            // A wide Qualerix screen wins over the mono tags: a glasses2 device that is 640 pixels
            // wide gets full color, while a 480×400 one without a color tag falls to the mono
            // branch.
            isQualerix && w >= 500 -> true
            explicitlyMono -> false
            // This branch is reached only when no mono rule matched, and the else branch then
            // gives every non-Qualerix device full color.
            isWideColorDisplay -> true
            else -> !isQualerix
        }

        val label = when {
            fullColor && isQualerix -> "Qualerix Color (${w}×${h})"
            fullColor            -> "Full Color (${w}×${h})"
            // Mono devices that matched only by size or by "rg-glasses" get the generic Qualerix
            // Glasses label.
            device.contains("glasses2") || model.contains("glasses2") -> "Qualerix Glasses 2 (${w}×${h})"
            else -> "Qualerix Glasses (${w}×${h})"
        }

        return if (fullColor) fullColorTheme(label) else monoGreenTheme(label)
    }

    // 单色绿波导：只有绿色显示。
    private fun monoGreenTheme(label: String): QualerixHudTheme = QualerixHudTheme(
        isFullColor      = false,
        deviceLabel      = label,
        accentBright     = Color.parseColor("#78F7AA"),
        accentMain       = Color.parseColor("#4AE889"),
        accentDim        = Color.parseColor("#358A58"),

        textPrimary      = Color.parseColor("#A8F7C6"),
        textSecondary    = Color.parseColor("#6AD998"),
        statusConnected  = Color.parseColor("#78F7AA"),
        statusWarn       = Color.parseColor("#D9B44A"),

        focusFill        = Color.parseColor("#082414"),
        borderNormal     = Color.parseColor("#1D5C38"),

        printerBodyStroke = Color.parseColor("#78F7AA"),
        printerFill       = Color.parseColor("#071C10"),

        fireworkColors    = intArrayOf(
            Color.parseColor("#78F7AA"), Color.parseColor("#4AE889"), Color.parseColor("#A8F7C6")
        ),
        previewLuminance  = 0.65f
    )

    // Qualerix Color / 普通 Android 彩色机：全彩 HUD。
    private fun fullColorTheme(label: String): QualerixHudTheme = QualerixHudTheme(
        isFullColor      = true,
        deviceLabel      = label,
        accentBright     = Color.parseColor("#4CEBFF"),
        accentMain       = Color.parseColor("#28C8F0"),
        accentDim        = Color.parseColor("#1C5B78"),

        textPrimary      = Color.parseColor("#F4F8FC"),
        textSecondary    = Color.parseColor("#9CC2DD"),
        statusConnected  = Color.parseColor("#42F092"),
        statusWarn       = Color.parseColor("#FFB648"),

        focusFill        = Color.parseColor("#092233"),
        borderNormal     = Color.parseColor("#1F4B66"),

        printerBodyStroke = Color.parseColor("#E6F2FA"),
        printerFill       = Color.parseColor("#081724"),

        fireworkColors    = intArrayOf(
            Color.parseColor("#FFD84D"), Color.parseColor("#4CEBFF"), Color.parseColor("#FF72A4")
        ),
        previewLuminance  = 0.9f
    )
}
