/*
 * Holds one photo's identity, URI, optional file path and capture time, and formats that time in
 * the default locale at three precisions.
 */
package com.qualerix.miprinter.photo

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Qualerix 照片条目（来自 MediaStore 图库或目录扫描）。
 */
data class PhotoItem(
    val id: String,
    val uri: Uri,
    val filePath: String?,
    val displayName: String,
    val dateTakenMs: Long
) {
    /**
     * Each call builds its own formatter, so no SimpleDateFormat instance is shared between
     * threads.
     */
    fun formattedDate(): String =
        SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date(dateTakenMs))

    fun shortDate(): String =
        SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(dateTakenMs))

    /** 胶片风格的短日期戳（例：26  06  23）。 */
    fun filmStampDate(): String =
        SimpleDateFormat("yy  MM  dd", Locale.getDefault()).format(Date(dateTakenMs))
}
