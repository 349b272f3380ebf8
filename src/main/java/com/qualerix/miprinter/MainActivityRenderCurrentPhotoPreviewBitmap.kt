/*
 * Renders the current photo's preview bitmap at 320, passing the HUD theme's preview luminance and
 * dim accent.
 */
package com.qualerix.miprinter

import android.graphics.Bitmap

import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStylizerAndComposer
import com.qualerix.miprinter.photo.PrintRenderOptions

/**
 * This is the same call as renderItemThumb, except that it passes 320 instead of 180.
 */
internal fun MainActivity.renderCurrentPhotoPreviewBitmap(photo: PhotoItem, options: PrintRenderOptions): Bitmap =
    PhotoStylizerAndComposer.renderPreviewBitmap(
        this,
        photo,
        options,
        320,
        hudTheme.previewLuminance,
        hudTheme.accentDim
    )
