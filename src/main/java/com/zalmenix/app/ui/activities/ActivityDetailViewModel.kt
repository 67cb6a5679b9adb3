/*
 * Backs one activity's detail screen. It exposes the detail, the ledger flag and the sort
 * preference as StateFlows, and turns user actions into repository writes. Row edits first re-read
 * the stored row through fresh, so they copy current values rather than the screen's snapshot.
 * Ledger entries go through a mutex, so one call's duplicate check and insert finish before
 * another call starts its check. Sharing either writes a file or builds a send intent, then hands
 * it to the system chooser.
 */
package com.zalmenix.app.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.AttachmentStore
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.ActivityMemberEntity
import com.zalmenix.app.data.entity.LedgerType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.prefs.UserPrefs
import com.zalmenix.app.data.repo.ActivityDetail
import com.zalmenix.app.data.repo.ActivityMemberRow
import com.zalmenix.app.data.repo.ActivityRepository
import com.zalmenix.app.data.repo.LedgerRepository
import com.zalmenix.app.i18n.AppStrings
import com.zalmenix.app.ui.settings.shareFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One activity's detail. The throwing calls (saveAttachment, deleteAttachment, saveAmounts,
 * applySplit) leave the message to the caller; the others report through the snackbar themselves.
 */
class ActivityDetailViewModel(
    private val activityRepository: ActivityRepository,
    private val ledgerRepository: LedgerRepository,
    val attachmentStore: AttachmentStore,
    userPrefs: UserPrefs,
    private val appContext: Context,
    internal val appStrings: AppStrings,
    private val activityId: Long,
) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is built and holds null until the first
     * emission, so readers such as shareCsv must handle a null detail.
     */
    val detail: StateFlow<ActivityDetail?> =
        activityRepository.observeDetail(activityId).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val unfinishedOnly = MutableStateFlow(false)
    val onlyUnfinished: StateFlow<Boolean> = unfinishedOnly
    /**
     * Starts false. addToLedger does not rely on it and instead reads the repository flow's first
     * value afresh.
     */
    val alreadyInLedger: StateFlow<Boolean> =
        ledgerRepository.observeHasActivity(activityId).stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val sortByStudentNo: StateFlow<Boolean> = userPrefs.sortByStudentNo
    private val ledgerLock = Mutex()

    fun setOnlyUnfinished(value: Boolean) {
        unfinishedOnly.value = value
    }

    fun money(fen: Long): String = appStrings.get(R.string.money_yuan, Money.formatFen(fen))

    /** The row as stored now, so an update does not undo a change made since the screen read it. */
    private suspend fun fresh(row: ActivityMemberRow): ActivityMemberEntity =
        activityRepository.getDetail(activityId)?.rows?.firstOrNull { it.member.memberId == row.member.memberId }?.member
            ?: throw IllegalStateException(appStrings.get(R.string.err_activity_missing))

    suspend fun saveAttachment(row: ActivityMemberRow, uri: Uri) {
        val current = fresh(row)
        // The new file is saved before the row changes. The old file is deleted only after the row
        // points at the new path, and only when the path differs, so a save to the same path never
        // removes the file just written.
        val path = attachmentStore.save(activityId, current.memberId, uri)
        activityRepository.updateRow(current.copy(attachmentPath = path))
        if (current.attachmentPath != path) attachmentStore.delete(current.attachmentPath)
    }

    suspend fun deleteAttachment(row: ActivityMemberRow) {
        val current = fresh(row)
        // The row is cleared before the file is deleted, so the row never points at a removed
        // file.
        activityRepository.updateRow(current.copy(attachmentPath = null))
        attachmentStore.delete(current.attachmentPath)
    }

    /**
     * Blank amounts clear the field, except that a blank paid amount marked paid records the due amount.
     * markPaid: true -> PAID, false -> PENDING, null -> status kept.
     */
    suspend fun saveAmounts(row: ActivityMemberRow, due: String, paid: String, note: String, markPaid: Boolean?) {
        val dueFen = parseOrThrow(due, R.string.err_amount_due_format)
        // For example, due "12.5" with a blank paid amount and markPaid true sets paidFen equal to
        // dueFen. With markPaid false or null, paid stays null.
        val paidFen = parseOrThrow(paid, R.string.err_amount_paid_format) ?: dueFen.takeIf { markPaid == true }
        // Parsing runs before fresh, so a bad amount throws before the database is read or
        // written.
        val current = fresh(row)
        val status = when (markPaid) {
            true -> MemberStatus.PAID
            false -> MemberStatus.PENDING
            null -> current.status
        }
        activityRepository.updateRow(
            current.copy(amountDue = dueFen, amountPaid = paidFen, note = note.trim().ifEmpty { null }, status = status)
        )
    }

    /**
     * Blank text gives null. Non-blank text for which parseYuanToFen returns null throws with the
     * localized message for error.
     */
    private fun parseOrThrow(text: String, error: Int): Long? =
        if (text.isBlank()) null
        else Money.parseYuanToFen(text) ?: throw IllegalArgumentException(appStrings.get(error))

    suspend fun setAttendance(row: ActivityMemberRow, status: MemberStatus) {
        activityRepository.setStatus(activityId, row.member.memberId, status)
    }

    /** Sets a member's status and reports it: "name · status · remark". */
    suspend fun markStatus(
        memberId: Long,
        status: MemberStatus,
        snapshot: String?,
        snackbarHostState: SnackbarHostState,
        context: Context,
        remark: String? = null,
    ) {
        // A failed write becomes the save-failed message instead of propagating. On success,
        // snapshot, label and remark are joined with " · " and null parts are dropped, so a null
        // remark leaves two parts and one separator.
        val message = runCatching { activityRepository.setStatus(activityId, memberId, status) }.fold(
            onSuccess = {
                val label = when (status) {
                    // These are the payment labels for every type, unlike the type-specific
                    // wording of statusLabel.
                    MemberStatus.PAID -> R.string.status_paid
                    MemberStatus.PENDING -> R.string.status_unpaid
                    MemberStatus.EXCUSED -> R.string.status_excused
                }
                listOfNotNull(snapshot, context.getString(label), remark).joinToString(" · ")
            },
            onFailure = { context.getString(R.string.err_save_failed) },
        )
        snackbarHostState.showSnackbar(message)
    }

    /** Saves the split plan; throws with the message to show when the total or the plan is bad. */
    suspend fun applySplit(totalYuan: String, rows: List<SplitRowUi>) {
        val total = Money.parseYuanToFen(totalYuan)
            ?: throw IllegalArgumentException(appStrings.get(R.string.err_invalid_split_total))
        // At least one included row is required. Shares are keyed by memberId, so if a memberId
        // repeats, only its last row is kept.
        if (rows.none { it.included }) throw IllegalArgumentException(appStrings.get(R.string.err_split_need_one))
        activityRepository.applySplit(activityId, total, rows.associate { it.memberId to it.toShare() })
    }

    /** Records the paid total as one income entry, once per activity. */
    suspend fun addToLedger(snackbar: SnackbarHostState, context: Context) {
        // The checks run in order: missing activity, already recorded, nothing paid. Only after
        // all three pass is splitPaid added as income; for example, 0 paid gives the no-paid-yet
        // message and writes no entry.
        val message = ledgerLock.withLock {
            val d = activityRepository.getDetail(activityId)
            when {
                d == null -> R.string.err_activity_missing
                ledgerRepository.observeHasActivity(activityId).first() -> R.string.err_already_in_ledger
                d.splitPaid <= 0L -> R.string.err_no_paid_yet
                else -> runCatching {
                    ledgerRepository.add(
                        LedgerType.INCOME,
                        d.splitPaid,
                        appStrings.get(R.string.ledger_paid_total_title, d.activity.title),
                        sourceActivityId = activityId,
                    )
                }.fold({ R.string.msg_recorded_ledger }, { R.string.msg_record_failed })
            }
        }
        // The snackbar is shown after the lock is released, so a message still on screen does not
        // hold up another call.
        snackbar.showSnackbar(context.getString(message))
    }

    /** A new activity like this one under [title]; null when the title is blank or creating fails. */
    suspend fun reuseAs(title: String): Long? {
        // The return inside ifEmpty exits reuseAs early with null for a blank title such as "   ".
        val name = title.trim().ifEmpty { return null }
        return runCatching { activityRepository.reuse(activityId, name) }.getOrNull()
    }

    suspend fun archive(archived: Boolean, snackbar: SnackbarHostState) {
        val ok = runCatching { activityRepository.setArchived(activityId, archived) }.isSuccess
        val message = when {
            !ok -> R.string.msg_archive_failed
            archived -> R.string.msg_archived
            else -> R.string.msg_unarchived
        }
        snackbar.showSnackbar(appStrings.get(message))
    }

    /** Writes the progress (or unfinished) CSV to cacheDir/share and opens the share chooser. */
    suspend fun shareCsv(context: Context, title: String, onlyUnfinished: Boolean) {
        runCatching {
            // A null detail throws here and ends in onFailure, which shows the share-failed toast.
            val d = detail.value ?: error("missing")
            val name = appStrings.get(
                if (onlyUnfinished) R.string.export_filename_unfinished_csv else R.string.export_filename_progress,
            )
            // The share folder under cacheDir is created if missing, and the file with the
            // localized name is overwritten on every export.
            val file = File(appContext.cacheDir, "share").apply { mkdirs() }.resolve(name).apply {
                writeText(ActivityTemplates.progressCsv(appStrings, d, onlyUnfinished))
            }
            shareFile(context, file, "text/csv", title)
        }.onFailure { Toast.makeText(context, appStrings.get(R.string.msg_share_failed), Toast.LENGTH_SHORT).show() }
    }

    suspend fun shareText(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Unlike shareCsv, nothing here is caught, so a failure from startActivity reaches the
        // caller.
        context.startActivity(Intent.createChooser(send, title))
    }
}
