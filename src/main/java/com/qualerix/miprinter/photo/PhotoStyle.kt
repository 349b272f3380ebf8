/*
 * Lists the selectable photo styles; next advances by ordinal and wraps from LEICA_BW to
 * ZINK_ENHANCE.
 */
package com.qualerix.miprinter.photo

enum class PhotoStyle(val label: String, val shortLabel: String) {
    ZINK_ENHANCE("ZINK 增艳校色", "校色"),
    ORIGINAL("纯净原图", "原图"),
    SKETCH("高清铅笔素描", "素描"),
    INK_WASH("淡墨水墨画", "水墨"),
    LEICA_BW("高反差黑白", "黑白");

    fun next(): PhotoStyle = entries[(ordinal + 1) % entries.size]
}
