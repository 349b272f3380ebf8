/*
 * Refreshes the activity's photo list and pairs each received file with a known photo or a new
 * item. It then shows the first file and starts a print flow. Several files go into the print
 * queue together, and a single file is passed on directly. It reads and writes the activity's
 * photos, current index, print queue and empty-state view.
 */
package com.qualerix.miprinter

import android.net.Uri
import android.view.View

import com.qualerix.miprinter.photo.PaperLayout
import com.qualerix.miprinter.photo.PhotoItem
import com.qualerix.miprinter.photo.PhotoStyle
import com.qualerix.miprinter.photo.PrintRenderOptions
import com.qualerix.miprinter.photo.WatermarkStyle

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("CanBeParameter")
internal class HandleIncomingPhoto(
    private val activity: MainActivity,
    private val receivedFiles: List<File>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The list is replaced before matching so the lookup below sees every file the repository
        // now knows. Ad-hoc ids come from the path's hash, so the same path always gives the same
        // id.
        activity.photos = withContext(Dispatchers.IO) {
            HandleIncomingPhotoLoaded(activity).invoke(this)
        }
        // Files not yet known to the repository get an ad-hoc item
        val matched = receivedFiles.map { file ->
            activity.photos.firstOrNull { it.filePath == file.absolutePath }
                ?: PhotoItem(
                    id = "wifi_${file.absolutePath.hashCode()}",
                    uri = Uri.fromFile(file),
                    filePath = file.absolutePath,
                    displayName = file.name,
                    dateTakenMs = file.lastModified()
                )
        }
        // With no received files, only the reloaded photo list changes.
        if (matched.isNotEmpty()) {
            // Ad-hoc items are never added to activity.photos, so an unknown first file gives -1
            // here and leaves currentPhotoIdx unchanged.
            val firstIndex = activity.photos.indexOfFirst {
                it.filePath == matched.first().filePath
            }
            if (firstIndex >= 0) activity.currentPhotoIdx = firstIndex
            activity.tvEmptyState.visibility = View.GONE
            activity.renderCurrentPhotoPreview()
            // Several files replace the whole print queue, dropping anything queued earlier, and
            // the flow is started with options only.
            if (matched.size > 1) {
                activity.printQueue.clear()
                activity.printQueue.addAll(matched)
                activity.updateBadges()
                activity.startPrintFlow(
                    PrintRenderOptions(
                        style = PhotoStyle.ORIGINAL,
                        layout = PaperLayout.COVER,
                        watermark = WatermarkStyle.NONE
                    )
                )
            } else {
                // A single file goes straight to the print flow and the print queue is left as it
                // was.
                activity.startPrintFlow(
                    PrintRenderOptions(
                        style = PhotoStyle.ORIGINAL,
                        layout = PaperLayout.COVER,
                        watermark = WatermarkStyle.NONE
                    ),
                    matched.first()
                )
            }
        }
    }
}
