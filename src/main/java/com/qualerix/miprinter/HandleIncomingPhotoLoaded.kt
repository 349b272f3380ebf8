/*
 * Reloads the full photo list from the photo repository for the activity; HandleIncomingPhoto
 * calls it on the IO dispatcher.
 */
package com.qualerix.miprinter

import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoRepository

import kotlinx.coroutines.CoroutineScope

@Suppress("CanBeParameter")
internal class HandleIncomingPhotoLoaded(
    private val activity: MainActivity
) {
    suspend operator fun invoke(scope: CoroutineScope): List<PhotoItem> =
        PhotoRepository.loadPhotos(activity)
}
