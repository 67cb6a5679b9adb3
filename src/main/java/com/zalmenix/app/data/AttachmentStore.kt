package com.zalmenix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.zalmenix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Proof photos kept under filesDir/attachments. */
class AttachmentStore(private val context: Context) {
    val dir: File get() = File(context.filesDir, "attachments").apply { mkdirs() }

    /** The camera's files by their uri: [save] copies one and then drops it, [discard] drops it unused. */
    private val cameraFiles = ConcurrentHashMap<Uri, File>()

    /**
     * Copies the picture at [uri] into [dir] and returns its path; throws IllegalStateException on failure.
     * A camera target's own file is deleted either way, so only the copy stays.
     */
    suspend fun save(activityId: Long, memberId: Long, uri: Uri): String = withContext(Dispatchers.IO) {
        val file = newFile(activityId, memberId)
        try {
            val input = context.contentResolver.openInputStream(uri) ?: error("no stream")
            input.use { i -> file.outputStream().use { o -> i.copyTo(o) } }
            check(file.length() > 0) { "empty" }
            file.absolutePath
        } catch (e: Exception) {
            file.delete()
            throw IllegalStateException(context.getString(R.string.err_read_image), e)
        } finally {
            discard(uri)
        }
    }

    /** Decodes [path] with the longer edge at most about [maxEdge]; null when missing or unreadable. */
    fun loadThumb(path: String?, maxEdge: Int = 320): Bitmap? {
        if (path.isNullOrBlank()) return null
        return try {
            val file = File(path)
            if (!file.isFile) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val longer = maxOf(bounds.outWidth, bounds.outHeight)
            if (longer <= 0) return null
            var sample = 1
            while (longer / sample > maxEdge) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            null
        }
    }

    fun createCameraTarget(activityId: Long, memberId: Long): Pair<File, Uri> {
        val file = newFile(activityId, memberId)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraFiles[uri] = file
        return file to uri
    }

    /** Deletes the file of a [createCameraTarget] uri; any other uri is left alone. */
    fun discard(uri: Uri) {
        cameraFiles.remove(uri)?.delete()
    }

    fun delete(path: String?) {
        if (!path.isNullOrBlank()) File(path).delete()
    }

    private fun newFile(activityId: Long, memberId: Long) =
        File(dir, "a${activityId}_m${memberId}_${System.currentTimeMillis()}.jpg")
}
