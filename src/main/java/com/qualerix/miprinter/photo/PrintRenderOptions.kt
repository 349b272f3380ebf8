package com.qualerix.miprinter.photo

/**
 * 打印渲染选项：
 * - style：画面风格
 * - layout：纸面排版
 * - watermark：水印样式
 */
data class PrintRenderOptions(
    val style: PhotoStyle = PhotoStyle.ZINK_ENHANCE,
    val layout: PaperLayout = PaperLayout.POLAROID,
    val watermark: WatermarkStyle = WatermarkStyle.QUALERIX_DATE
)
