/*
 * Lists watermark choices; next cycles them in declaration order, returning QUALERIX_DATE after NONE.
 */
package com.qualerix.miprinter.photo

enum class WatermarkStyle(val label: String, val shortLabel: String) {
    QUALERIX_DATE("Qualerix + 日期", "水印+日期"),
    QUALERIX_ONLY("仅 Qualerix 水印", "仅水印"),
    FILM_DATE("胶片日期印章", "胶片日期"),
    NONE("无水印", "无水印");

    fun next(): WatermarkStyle = entries[(ordinal + 1) % entries.size]
}
