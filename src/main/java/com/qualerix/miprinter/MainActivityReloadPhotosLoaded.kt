/*
 * Loads a fresh photo list through PhotoRepository, passing this activity.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoRepository

internal fun MainActivity.loadReloadedPhotos(): List<PhotoItem> = PhotoRepository.loadPhotos(this)
