package com.qualerix.miprinter

import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.PhotoStylizerAndComposer
import com.qualerix.miprinter.photo.PrintRenderOptions
import com.qualerix.miprinter.photo.WatermarkStyle

/**
 * 模拟打印用：按原图风格、铺满纸面、无水印渲染出打印 JPEG。
 */
internal fun MainActivity.renderSimulatedDemoJpeg(photo: PhotoItem): ByteArray =
    PhotoStylizerAndComposer.renderPrintJpeg(
        this,
        photo,
        PrintRenderOptions(PhotoStyle.ORIGINAL, PaperLayout.COVER, WatermarkStyle.NONE)
    )
