/*
 * Paper layouts cycle in declaration order, and next wraps from BORDER back to POLAROID.
 */
package com.qualerix.miprinter.photo

enum class PaperLayout(val label: String, val shortLabel: String) {
    POLAROID("拍立得宽白边", "拍立得"),
    COVER("无边满幅裁切", "满幅"),
    BORDER("四边均匀留白", "留白");

    fun next(): PaperLayout = entries[(ordinal + 1) % entries.size]
}
