/*
 * Writes and reads whole-app backups: a zip stream with one JSON document holding every table,
 * plus the attachment files. backupTo reads all tables inside one Room transaction, then writes
 * the zip on the IO dispatcher; backupFile wraps it into a file for sharing. restoreFrom stages
 * the photos in cacheDir and checks for a data entry with the expected format tag. It then
 * replaces every table in one transaction, and only after that commit swaps the attachment
 * directory's contents for the staged files. Each refusal surfaces as an IllegalStateException
 * whose message comes from AppStrings.
 */
package com.zalmenix.app.data.backup

import android.content.Context
import androidx.room.withTransaction
import com.zalmenix.app.R
import com.zalmenix.app.data.AttachmentStore
import com.zalmenix.app.data.db.AppDatabase
import com.zalmenix.app.data.entity.ActivityEntity
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.ClassProfile
import com.zalmenix.app.data.entity.LedgerEntry
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.entity.Member
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.entity.ScopeType
import com.zalmenix.app.data.entity.SubGroup
import com.zalmenix.app.data.entity.SubGroupMember
import com.zalmenix.app.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** A backup is a zip with data.json (every table) and attachments/<file> (proof photos). */
class BackupRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val attachmentStore: AttachmentStore,
    private val strings: AppStrings,
) {
    suspend fun backupTo(out: OutputStream) {
        // Reading inside a transaction gives one consistent view across all tables, and the JSON
        // is complete before any zip bytes are written.
        val json = db.withTransaction { dump() }
        withContext(Dispatchers.IO) {
            // The zip stream is finished and flushed but never closed, so out stays open for the
            // caller to close.
            val zip = ZipOutputStream(out)
            zip.putNextEntry(ZipEntry(DATA_JSON))
            zip.write(json.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // Only regular files directly in the attachment directory are added; a null listing
            // adds nothing.
            attachmentStore.dir.listFiles()?.filter { it.isFile }?.forEach { f ->
                zip.putNextEntry(ZipEntry(ATTACHMENTS + f.name))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            zip.finish()
            zip.flush()
        }
    }

    /** Replaces all data and photos; throws IllegalStateException with a user message when refused. */
    suspend fun restoreFrom(input: InputStream) {
        // Staging is wiped first so files left by an earlier failed restore cannot slip in.
        val staging = File(context.cacheDir, "restore").apply { deleteRecursively(); mkdirs() }
        try {
            var json: String? = null
            var entries = 0
            withContext(Dispatchers.IO) {
                try {
                    val zip = ZipInputStream(input)
                    while (true) {
                        // entries stays 0 when the stream yields no zip entry at all, and that
                        // case is refused as not a backup.
                        val e = zip.nextEntry ?: break
                        entries++
                        when {
                            // If data.json appears more than once, the last copy wins.
                            e.name == DATA_JSON -> json = readText(zip)
                            !e.isDirectory && e.name.startsWith(ATTACHMENTS) -> {
                                // Only the last path segment is kept, so nested folders flatten
                                // into staging, and files with the same name overwrite one
                                // another.
                                val name = File(e.name).name
                                if (name.isNotEmpty()) File(staging, name).outputStream().use { zip.copyTo(it) }
                            }
                        }
                    }
                } catch (e: IOException) {
                    fail(R.string.err_read_backup, e)
                }
            }
            if (entries == 0) fail(R.string.err_not_backup)
            // A zip without data.json is refused before any table or photo is touched.
            val text = json ?: fail(R.string.err_no_data_in_backup)
            val root = try {
                JSONObject(text)
            } catch (e: Exception) {
                fail(R.string.err_not_backup, e)
            }
            // A missing or different format tag is refused the same way as a non-zip.
            if (root.optString("format") != FORMAT) fail(R.string.err_not_backup)
            val dir = attachmentStore.dir
            try {
                // load empties and refills all tables in one transaction. A failure inside it,
                // such as a missing required key or an unknown enum name, rolls the database back
                // to the old data and leaves the old photos in place.
                db.withTransaction { load(root, dir) }
            } catch (e: IllegalStateException) {
                // An IllegalStateException is passed through unchanged so that a message from fail
                // is not wrapped a second time.
                throw e
            } catch (e: Exception) {
                fail(R.string.err_read_backup, e)
            }
            // Photos are swapped only after the database commit: the old files are deleted first,
            // then the staged files are copied in.
            withContext(Dispatchers.IO) {
                dir.listFiles()?.forEach { it.delete() }
                staging.listFiles()?.forEach { f -> f.copyTo(File(dir, f.name), overwrite = true) }
            }
        } finally {
            // Staging is removed on success and on every failure.
            staging.deleteRecursively()
        }
    }

    /** Writes a backup into cacheDir/share for sharing. */
    suspend fun backupFile(): File {
        // The localized name is used only when it ends in .zip; otherwise backup.zip is used.
        val name = strings.get(R.string.settings_backup_file).takeIf { it.endsWith(".zip") } ?: "backup.zip"
        val file = File(File(context.cacheDir, "share").apply { mkdirs() }, name)
        // The stream is opened on the IO dispatcher, and use closes it after backupTo returns,
        // since backupTo leaves it open.
        withContext(Dispatchers.IO) { file.outputStream() }.use { backupTo(it) }
        return file
    }

    private fun fail(id: Int, cause: Throwable? = null): Nothing = throw IllegalStateException(strings.get(id), cause)

    private fun readText(zip: ZipInputStream): String {
        val buf = ByteArrayOutputStream()
        zip.copyTo(buf)
        // Entry bytes are decoded as UTF-8, matching how backupTo writes data.json.
        return buf.toString("UTF-8")
    }

    /**
     * Enums are stored by name, so load needs the same constant names. version is always written
     * as 1 and load does not read it.
     */
    private suspend fun dump(): JSONObject = JSONObject().apply {
        put("format", FORMAT)
        put("version", 1)
        put("classProfile", arr(db.classDao().getAll()) { obj("id" to it.id, "name" to it.name) })
        put("members", arr(db.memberDao().getAll()) {
            obj("id" to it.id, "name" to it.name, "studentNo" to it.studentNo, "note" to it.note,
                "archived" to it.archived, "createdAt" to it.createdAt)
        })
        put("subGroups", arr(db.subGroupDao().getGroups()) { obj("id" to it.id, "name" to it.name) })
        put("subGroupMembers", arr(db.subGroupDao().getLinks()) { obj("groupId" to it.groupId, "memberId" to it.memberId) })
        put("activities", arr(db.activityDao().getAll()) {
            obj("id" to it.id, "title" to it.title, "type" to it.type.name, "scopeType" to it.scopeType.name,
                "groupIds" to it.groupIds, "perPersonAmount" to it.perPersonAmount, "totalAmount" to it.totalAmount,
                "deadline" to it.deadline, "note" to it.note, "archived" to it.archived, "createdAt" to it.createdAt)
        })
        put("activityMembers", arr(db.activityDao().getAllRows()) {
            obj("activityId" to it.activityId, "memberId" to it.memberId, "nameSnapshot" to it.nameSnapshot,
                "studentNoSnapshot" to it.studentNoSnapshot, "status" to it.status.name, "included" to it.included,
                "weight" to it.weight, "amountDue" to it.amountDue, "amountPaid" to it.amountPaid, "note" to it.note,
                "attachmentPath" to it.attachmentPath, "position" to it.position)
        })
        put("ledger", arr(db.ledgerDao().getAll()) {
            obj("id" to it.id, "type" to it.type.name, "amountFen" to it.amountFen, "title" to it.title,
                "note" to it.note, "time" to it.time, "sourceActivityId" to it.sourceActivityId)
        })
    }

    private suspend fun load(root: JSONObject, dir: File) {
        // Every table is emptied first, so a restore replaces the data instead of merging it; the
        // ids from the backup are then inserted as they are.
        db.classDao().clear()
        db.memberDao().clear()
        db.subGroupDao().clearAllLinks()
        db.subGroupDao().clearGroups()
        db.activityDao().clearRows()
        db.activityDao().clear()
        db.ledgerDao().clear()
        // Inserts run parent before child: members and groups before their links, and activities
        // before their rows.
        db.classDao().insertAll(list(root, "classProfile") { ClassProfile(it.getLong("id"), it.getString("name")) })
        db.memberDao().insertAll(list(root, "members") {
            Member(it.getLong("id"), it.getString("name"), it.str("studentNo"), it.str("note"),
                it.optBoolean("archived"), it.getLong("createdAt"))
        })
        db.subGroupDao().insertGroups(list(root, "subGroups") { SubGroup(it.getLong("id"), it.getString("name")) })
        db.subGroupDao().insertLinks(list(root, "subGroupMembers") { SubGroupMember(it.getLong("groupId"), it.getLong("memberId")) })
        db.activityDao().insertAll(list(root, "activities") {
            ActivityEntity(
                it.getLong("id"), it.getString("title"), ActivityType.valueOf(it.getString("type")),
                ScopeType.valueOf(it.getString("scopeType")), it.optString("groupIds"), it.lng("perPersonAmount"),
                it.lng("totalAmount"), it.lng("deadline"), it.str("note"), it.optBoolean("archived"), it.getLong("createdAt"),
            )
        })
        // A missing included value defaults to true and a missing weight to 1. Attachment paths
        // are re-rooted onto the current attachment directory by file name, so paths written by
        // another install point at the restored copy.
        db.activityDao().insertRows(list(root, "activityMembers") {
            ActivityMemberEntity(
                it.getLong("activityId"), it.getLong("memberId"), it.getString("nameSnapshot"), it.str("studentNoSnapshot"),
                MemberStatus.valueOf(it.getString("status")), it.optBoolean("included", true), it.optInt("weight", 1),
                it.lng("amountDue"), it.lng("amountPaid"), it.str("note"),
                it.str("attachmentPath")?.let { p -> File(dir, File(p).name).absolutePath }, it.optInt("position"),
            )
        })
        db.ledgerDao().insertAll(list(root, "ledger") {
            LedgerEntry(
                it.getLong("id"), LedgerType.valueOf(it.getString("type")), it.getLong("amountFen"), it.getString("title"),
                it.str("note"), it.getLong("time"), it.lng("sourceActivityId"),
            )
        })
    }

    private fun <T> arr(items: List<T>, f: (T) -> JSONObject) = JSONArray().apply { items.forEach { put(f(it)) } }

    /**
     * Null values are written as JSONObject.NULL so the key is still present; str and lng read it
     * back as null.
     */
    private fun obj(vararg pairs: Pair<String, Any?>) =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    private fun <T> list(root: JSONObject, key: String, f: (JSONObject) -> T): List<T> {
        // A missing array gives an empty list, so that table stays empty after clearing.
        val a = root.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { f(a.getJSONObject(it)) }
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so an absent optional field loads
     * as null.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    private fun JSONObject.lng(key: String): Long? = if (isNull(key)) null else getLong(key)

    private companion object {
        const val FORMAT = "class-record-backup"
        const val DATA_JSON = "data.json"
        const val ATTACHMENTS = "attachments/"
    }
}
