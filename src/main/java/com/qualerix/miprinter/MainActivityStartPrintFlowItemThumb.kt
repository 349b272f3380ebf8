/*
 * Renders a 180 thumbnail of a print item, using the same theme colours as the 320 current-photo
 * preview.
 */
package com.qualerix.miprinter

import android.graphics.Bitmap

import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStylizerAndComposer
import com.qualerix.miprinter.photo.PrintRenderOptions

internal fun MainActivity.renderItemThumb(item: PhotoItem, options: PrintRenderOptions): Bitmap =
    PhotoStylizerAndComposer.renderPreviewBitmap(
        this,
        item,
        options,
        180,
        hudTheme.previewLuminance,
        hudTheme.accentDim
    )
