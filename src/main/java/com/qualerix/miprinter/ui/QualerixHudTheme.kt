/*
 * Holds one palette chosen at run time and builds rounded black-backed drawables from it. Each
 * builder returns a new GradientDrawable, scaling corner radius and stroke width by the density
 * passed in.
 */
package com.qualerix.miprinter.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/**
 * 运行期确定的 HUD 色彩方案，并提供按该方案构建的背景 Drawable。
 */
data class QualerixHudTheme(
    val isFullColor: Boolean,
    val deviceLabel: String,

    // ── 通用强调 / 边框 / 文字 ──
    val accentBright: Int,        // 高亮强调色（聚焦时的按钮描边）
    val accentMain: Int,
    val accentDim: Int,

    val textPrimary: Int,
    val textSecondary: Int,
    val statusConnected: Int,
    val statusWarn: Int,

    // ── 按钮小方块 ──
    val focusFill: Int,           // 聚焦状态填充色
    val borderNormal: Int,

    // ── 虚拟打印机 ──
    val printerBodyStroke: Int,
    val printerFill: Int,

    val fireworkColors: IntArray,
    val previewLuminance: Float
) {
    /**
     * When focused, the fill becomes focusFill, the stroke becomes accentBright and its width
     * doubles. At density 1.5 this gives a 15 px radius and a 3 px stroke, against 1 px when not
     * focused.
     */
    fun buildDockBackground(density: Float, focused: Boolean): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f * density
            setColor(if (focused) focusFill else Color.BLACK)
            // toInt truncates the scaled width, and coerceAtLeast keeps the border visible: at
            // density 0.75 an unfocused stroke of 0 becomes 1 px.
            setStroke((if (focused) 2f else 1f).times(density).toInt().coerceAtLeast(1),
                if (focused) accentBright else borderNormal)
        }

    fun buildCapsuleBackground(density: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A larger radius than the dock's gives the pill shape: at density 2 this is 34 px,
            // with a 2 px stroke.
            cornerRadius = 17f * density
            setColor(Color.BLACK)
            setStroke((1f * density).toInt().coerceAtLeast(1), accentDim)
        }

    fun buildCardBackground(density: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(Color.BLACK)
            // The 1.5 factor is truncated, so density 1 gives a 1 px border and density 2 gives 3
            // px.
            setStroke((1.5f * density).toInt().coerceAtLeast(1), accentDim)
        }
}
