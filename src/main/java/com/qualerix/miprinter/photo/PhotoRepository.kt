/*
 * Builds the local photo list in two passes that write into one insertion-ordered map. The
 * MediaStore pass runs first, newest-modified first. Recursive scans of the app's picture folder
 * and the DCIM, Pictures and Qualerix folders then add files whose key is not yet present, so the
 * first entry for a key wins. Both passes drop the same QR-transfer names and suffix. The merged
 * entries are re-sorted by date and cut to maxCount. createCaptureFile only names a new capture
 * target.
 */
package com.qualerix.miprinter.photo

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地 Qualerix 相册：MediaStore 图库与常见目录扫描结果合并。
 */
object PhotoRepository {
    /**
     * These extensions are checked only by the directory scan; MediaStore rows are accepted
     * whatever their type.
     */
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "heic")

    fun loadPhotos(context: Context, maxCount: Int = 120): List<PhotoItem> {
        val byKey = LinkedHashMap<String, PhotoItem>()

        // 1) MediaStore（跳过扫码传图文件）
        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA
            )
            val sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sort
            )
            cursor?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val modCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                val takenCol = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                val dataCol = c.getColumnIndex(MediaStore.Images.Media.DATA)
                // The cap stops reading once the map holds maxCount entries; filtered or duplicate
                // rows do not count toward it, and the directory scan can still add more before
                // the final take.
                while (c.moveToNext() && byKey.size < maxCount) {
                    val id = c.getLong(idCol)
                    // A null name becomes IMG_<id>.jpg, which then also serves as the key when
                    // there is no path.
                    val name = c.getString(nameCol) ?: "IMG_$id.jpg"
                    if (name.contains("扫码传图") || name.startsWith("QUALERIX_QR_") || name.contains("qualerix-qr")) continue
                    if (name.endsWith("-99-P0-0.jpg")) continue
                    val modified = c.getLong(modCol)
                    val taken = if (takenCol >= 0) c.getLong(takenCol) else 0L
                    // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds; with no taken
                    // date and a modified value of 1,700,000,000, dateMs becomes
                    // 1,700,000,000,000.
                    val dateMs = if (taken > 0) taken else modified * 1000L
                    val path = if (dataCol >= 0) c.getString(dataCol) else null
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    // Keying by path lets the file scan, which keys by absolutePath, skip a file
                    // MediaStore already listed when the path strings match; pathless rows with
                    // the same name keep only the first.
                    val key = path ?: name
                    if (key !in byKey) {
                        byKey[key] = PhotoItem(
                            id = "ms_$id",
                            uri = uri,
                            filePath = path,
                            displayName = name,
                            dateTakenMs = dateMs
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // 查询失败时只依赖下面的目录扫描
        }

        // 2) 应用私有目录 + DCIM / Pictures / Qualerix 目录扫描补充
        val roots = mutableListOf<File>()
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { roots.add(it) }
        val ext = Environment.getExternalStorageDirectory()
        if (ext != null && ext.exists()) {
            roots.add(File(ext, "DCIM"))
            roots.add(File(ext, "Pictures"))
            roots.add(File(ext, "Qualerix"))
            roots.add(File(ext, "qualerix"))
        }
        // A folder reached under two names, as Qualerix and qualerix on storage that ignores case,
        // shares one file key and is scanned once.
        for (root in roots.distinctBy { runCatching { Files.readAttributes(it.toPath(), BasicFileAttributes::class.java).fileKey() }.getOrNull() ?: it }) {
            // Depth 3 reaches files three folders below a root, such as DCIM/a/b/c/x.jpg, but not
            // DCIM/a/b/c/d/x.jpg.
            scanDirectory(root, byKey, 3)
        }

        // Scanned files are dated by lastModified, so they interleave with MediaStore entries by
        // that time rather than by capture time.
        return byKey.values
            .sortedByDescending { it.dateTakenMs }
            .take(maxCount)
    }

    private fun scanDirectory(dir: File, out: MutableMap<String, PhotoItem>, maxDepth: Int) {
        // Missing roots return quietly, and a null listFiles result adds nothing.
        if (maxDepth < 0 || !dir.exists() || !dir.isDirectory) return
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith(".")) return@forEach
            if (f.name.contains("扫码传图") || f.name.startsWith("QUALERIX_QR_") || f.name.contains("qualerix-qr")) return@forEach
            if (f.name.endsWith("-99-P0-0.jpg")) return@forEach
            if (f.isDirectory) {
                scanDirectory(f, out, maxDepth - 1)
            } else if (f.isFile && f.length() > 2048) {
                // Only files over 2048 bytes get here; lowercasing lets PHOTO.JPG match jpg.
                val ext = f.extension.lowercase(Locale.US)
                // Existing entries are never replaced, so a MediaStore row keeps its ms_ id and
                // taken date.
                if (ext in IMAGE_EXTENSIONS && f.absolutePath !in out) {
                    out[f.absolutePath] = PhotoItem(
                        id = "file_${f.absolutePath.hashCode()}",
                        uri = Uri.fromFile(f),
                        filePath = f.absolutePath,
                        displayName = f.name,
                        dateTakenMs = f.lastModified()
                    )
                }
            }
        }
    }

    /**
     * The cache-dir fallback folder is not among the scanned roots, so captures saved there do not
     * show up in loadPhotos.
     */
    fun createCaptureFile(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(context.cacheDir, "captures")
        if (!dir.exists()) dir.mkdirs()
        // Names have second precision, so two calls within the same second return the same file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(dir, "QUALERIX_$stamp.jpg")
    }
}
