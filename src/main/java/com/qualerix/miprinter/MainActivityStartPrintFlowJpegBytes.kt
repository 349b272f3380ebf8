/*
 * Produces the final print JPEG bytes for an item with the given options, delegating to
 * PhotoStylizerAndComposer.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStylizerAndComposer
import com.qualerix.miprinter.photo.PrintRenderOptions

internal fun MainActivity.renderPrintJpegBytes(item: PhotoItem, options: PrintRenderOptions): ByteArray =
    PhotoStylizerAndComposer.renderPrintJpeg(this, item, options)
