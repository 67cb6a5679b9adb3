/*
 * Renders one activity's member roster and lets the user record each member's status, amounts and
 * photo proof, run a roll call, and share or copy reminder and CSV text. The screen gets its
 * ActivityDetailViewModel through AppViewModelFactory and collects the detail, filter, ledger and
 * sort flows. It derives the visible rows from those flows on each recomposition. User actions
 * launch suspend view-model calls in a composition-scoped coroutine, passing along the snackbar
 * host and context. Local state flags open the reuse, amount, split-plan and photo-preview
 * dialogs, which are composed after the Scaffold; the photo pick and camera launchers depend on
 * pickTarget, and for the camera also pendingUri, being set before launch.
 */
package com.zalmenix.app.ui.activities

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.R
import com.zalmenix.app.data.ActivityTemplates
import com.zalmenix.app.data.MemberSort
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.entity.ActivityType
import com.zalmenix.app.data.entity.MemberStatus
import com.zalmenix.app.data.repo.ActivityMemberRow
import com.zalmenix.app.di.AppViewModelFactory
import kotlinx.coroutines.launch

/**
 * id selects the activity for the view model, onBack is bound to the top-left button, and
 * onOpenedNew receives the id returned by a successful reuse-as-template.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityDetailScreen(
    id: Long,
    onBack: () -> Unit,
    onOpenedNew: (Long) -> Unit
) {
    // The cast requires the application object to be ClassRecordApp; any other Application class
    // would throw ClassCastException here, before anything is drawn.
    val app = LocalContext.current.applicationContext as ClassRecordApp
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner when one
    // exists, so the factory and its activityId only take effect when the view model is first
    // created in that owner.
    val vm: ActivityDetailViewModel = viewModel(
        key = "activity-detail-$id",
        factory = AppViewModelFactory(app.container, activityId = id)
    )
    val detail by vm.detail.collectAsStateWithLifecycle()
    val onlyUnfinishedState = vm.onlyUnfinished.collectAsStateWithLifecycle()
    val onlyUnfinished by onlyUnfinishedState
    val alreadyInLedger by vm.alreadyInLedger.collectAsStateWithLifecycle()
    // sortByStudentNo is collected with an explicit initial value of true, so rows are sorted with
    // sortByNo = true until the flow emits.
    val sortByNo by vm.sortByStudentNo.collectAsStateWithLifecycle(true)

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val appStrings = app.container.appStrings
    // These titles are resolved during composition because stringResource is composable and cannot
    // be called inside the onClick lambdas that pass them to shareCsv and shareText.
    val shareReminderTitle = stringResource(R.string.share_reminder)
    val shareProgressCsvTitle = stringResource(R.string.share_progress_csv)
    val shareUnfinishedCsvTitle = stringResource(R.string.share_unfinished_csv)
    val shareUnfinishedTextTitle = stringResource(R.string.share_unfinished_text)

    // Non-null while the reuse dialog is open; the value is the activity title that seeds the
    // dialog's text field.
    val reuseTitleState = remember { mutableStateOf<String?>(null) }
    var reuseTitle by reuseTitleState
    val menuExpandedState = remember { mutableStateOf(false) }

    // Index into rollList for the member currently being called; it is stored unclamped and
    // clamped to rollList's bounds as rollPos on every recomposition.
    val rollIndexState = remember { mutableStateOf(0) }
    val rollIndex by rollIndexState
    val rollCallState = remember { mutableStateOf(false) }
    val rollCall by rollCallState

    // 收款凭证预览 / 编辑金额对话框状态
    val viewingPathState = remember { mutableStateOf<String?>(null) }
    var viewingPath by viewingPathState
    // Non-null while AmountDialog is open for this row; set by the per-row buttons and cleared on
    // dismiss or after saveAmounts returns.
    val editingState = remember { mutableStateOf<ActivityMemberRow?>(null) }
    var editing by editingState
    // 正在选择或拍摄凭证的成员
    var pickTarget by remember { mutableStateOf<ActivityMemberRow?>(null) }
    // Holds the camera output uri between launching TakePicture and its result, because that
    // contract's callback reports only success and not the uri.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    val splitEditorState = remember { mutableStateOf(false) }
    var splitEditor by splitEditorState

    // Both values are copied to locals and cleared before the result is checked, so a cancelled or
    // failed capture still resets the pending target; the photo is saved only when the capture
    // succeeded and both values were present; otherwise the camera's file is discarded.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val row = pickTarget
        val uri = pendingUri
        pickTarget = null
        pendingUri = null
        if (ok && row != null && uri != null) {
            scope.launch { saveAttachmentWithFeedback(vm, row, uri, snackbar, context) }
        } else if (uri != null) vm.attachmentStore.discard(uri)
    }
    // GetContent yields null when the user backs out, in which case nothing is attached;
    // pickTarget is cleared either way.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val row = pickTarget
        pickTarget = null
        if (uri != null && row != null) scope.launch { saveAttachmentWithFeedback(vm, row, uri, snackbar, context) }
    }

    Scaffold(
        topBar = {
            val d = detail
            if (d != null) {
                ActivityDetailTopAppBarContent(
                    current = d,
                    onBack = onBack,
                    menuOpen = menuExpandedState,
                    clipboard = clipboard,
                    appStrings = appStrings,
                    context = context,
                    scope = scope,
                    shareReminderTitle = shareReminderTitle,
                    vm = vm,
                    shareProgressTitle = shareProgressCsvTitle,
                    shareUnfinishedCsvTitle = shareUnfinishedCsvTitle,
                    snackbar = snackbar,
                    reuseTitle = reuseTitleState,
                    splitEditor = splitEditorState,
                )()
            } else TopAppBar(
                title = {
                    Text(stringResource(R.string.detail_title_fallback))
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("←") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        val d = detail
        // When the activity is missing, the body shows a not-found message and returns from the
        // content lambda, so nothing below runs with a null detail.
        if (d == null) {
            Column(Modifier.padding(padding).padding(24.dp)) { Text(stringResource(R.string.detail_not_found)) }
            return@Scaffold
        }
        val type = d.activity.type
        // Rows are sorted once here, and both the member list and the roll call take their order
        // from this result.
        val rows = MemberSort.activityRows(d.rows, sortByNo, activityArrival = true)
        // With the filter on, the list shows only members that are both PENDING and included, so a
        // pending but excluded member drops out.
        val base = if (onlyUnfinished) {
            rows.filter { it.member.status == MemberStatus.PENDING && it.member.included }
        } else {
            rows
        }
        // 点名名单：只看未完成时为未完成成员，否则为全部参与成员
        val rollList = if (onlyUnfinished) {
            rows.filter { it.member.status == MemberStatus.PENDING && it.member.included }
        } else {
            // Without the filter the roll call still skips members who are not included, whereas
            // the list view shows them.
            rows.filter { it.member.included }
        }
        // Clamps the stored index: for example, rollIndex 5 with three members gives rollPos 2. An
        // empty list gives 0, which getOrNull below turns into the no-rolls message.
        val rollPos = if (rollList.isEmpty()) 0 else rollIndex.coerceIn(0, rollList.lastIndex)

        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                ActivityDetailItem(
                    d, type, context, clipboard, appStrings, scope, shareReminderTitle, vm, shareUnfinishedTextTitle,
                    onlyUnfinished, rollCallState, rollIndexState, snackbar, alreadyInLedger,
                )
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Counts are read from the detail rather than counted from base.
                    Text(
                        activityProgressLabel(d.participated, d.pending, d.excluded),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    if (type == ActivityType.SPLIT) {
                        Text(
                            activitySplitProgressLabel(d.splitTotal, d.splitPaid, d.splitUnpaid) {
                                vm.money(it)
                            }
                        )
                    }
                    // Payment activities reuse the detail's splitTotal, splitPaid and splitUnpaid
                    // fields for their due summary.
                    if (type == ActivityType.PAYMENT) {
                        Text(
                            stringResource(
                                R.string.payment_due_fmt,
                                vm.money(d.splitTotal),
                                vm.money(d.splitPaid),
                                vm.money(d.splitUnpaid)
                            )
                        )
                        // Builds a payment request from the detail and hands its own title and
                        // text to shareText.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    val c = ActivityTemplates.buildPaymentRequest(appStrings, d)
                                    vm.shareText(context, title = c.title, text = c.text)
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(stringResource(R.string.off_platform_create)) }
                    }
                }
            }
            // While roll call is on for an attendance activity, the panel replaces the member
            // list; the trailing spacer item is emitted in both cases.
            if (rollCall && type == ActivityType.ATTENDANCE) {
                item {
                    RollCallItem(rollList, rollPos, scope, vm, rollIndexState, rollCallState)(this)
                }
            } else {
                // The empty message depends on the filter: the no-unfinished text when filtering,
                // or the no-members text when even the unfiltered list is empty.
                if (base.isEmpty()) {
                    item(content = emptyRollMessage(onlyUnfinishedState))
                } else {
                    // Keys combine activity and member ids, e.g. "7-42", so items keep their
                    // identity when the sort reorders rows; LazyColumn requires these keys to be
                    // unique within the list.
                    items(base, key = { "${it.member.activityId}-${it.member.memberId}" }) { row ->
                        val support = buildSupport(type, row)
                        Row(
                            Modifier.clickable {
                                // What the header's tap hint says: money rows open the amount dialog,
                                // the others toggle done and pending.
                                if (type == ActivityType.PAYMENT || type == ActivityType.SPLIT) editing = row
                                else scope.launch {
                                    val done = row.member.status == MemberStatus.PAID
                                    vm.setAttendance(row, if (done) MemberStatus.PENDING else MemberStatus.PAID)
                                }
                            }.padding(horizontal = 16.dp, vertical = 6.dp)
                        ) {
                            // Extra actions are chosen per activity type as a composable lambda;
                            // types not listed in the when get an empty lambda.
                            ActivityMemberColumn(
                                name = row.name,
                                status = row.member.status,
                                support = support,
                                type = type,
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                extraActions = when (type) {
                                    ActivityType.PAYMENT -> {
                                        {
                                            // 登记付款 / 更新金额
                                            OutlinedButton(onClick = { editing = row }) { Text("金额") }
                                            attachmentThumbnail(row, vm, viewingPathState)()
                                        }
                                    }
                                    // The proof button sets editing, which opens AmountDialog,
                                    // where photos are added, taken or deleted; the thumbnail
                                    // appears only when the member already has an attachment path.
                                    ActivityType.SPLIT -> {
                                        {
                                            OutlinedButton(onClick = { editing = row }) { Text("凭证") }
                                            attachmentThumbnail(row, vm, viewingPathState)()
                                            if (type == ActivityType.SPLIT) {
                                                OutlinedButton(onClick = { editing = row }) { Text("金额") }
                                                Row {
                                                    OutlinedButton(
                                                        onClick = {
                                                            scope.launch {
                                                                // The remark is built from the member's paid amount,
                                                                // and the member is then marked PAID with
                                                                // the name as snapshot.
                                                                val remark = ActivityRemarkComposer.splitPaidRemark(
                                                                    type,
                                                                    amountPaid = row.member.amountPaid
                                                                )
                                                                vm.markStatus(
                                                                    row.member.memberId,
                                                                    MemberStatus.PAID,
                                                                    snapshot = row.name,
                                                                    remark = remark,
                                                                    snackbarHostState = snackbar,
                                                                    context = context
                                                                )
                                                            }
                                                        }
                                                    ) { Text(stringResource(R.string.amount_in_payment)) }
                                                    OutlinedButton(
                                                        onClick = {
                                                            scope.launch {
                                                                // Marks the member EXCUSED, passing snapshot, snackbar
                                                                // and context positionally and no remark.
                                                                vm.markStatus(row.member.memberId, MemberStatus.EXCUSED, row.name, snackbar, context)
                                                            }
                                                        },
                                                        modifier = Modifier.padding(start = 4.dp)
                                                    ) { Text(stringResource(R.string.not_in_split)) }
                                                }
                                            }
                                        }
                                    }
                                    else -> ({})
                                }
                            )
                        }
                    }
                }
            }
            // Adds 8 dp after the last item in every mode.
            item {
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    reuseTitle?.let { defaultName ->
        var editable by remember(defaultName) { mutableStateOf(defaultName) }
        // editable is remembered with defaultName as key, so each opening starts from the current
        // title rather than text left from an earlier opening.
        AlertDialog(
            onDismissRequest = { reuseTitle = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        val newId = vm.reuseAs(editable)
                        // A null id keeps the dialog open and shows the create-failed snackbar;
                        // otherwise the dialog closes and the new id goes to onOpenedNew.
                        if (newId != null) {
                            reuseTitle = null
                            onOpenedNew(newId)
                        } else {
                            snackbar.showSnackbar(context.getString(R.string.err_create_activity))
                        }
                    }
                }) { Text(stringResource(R.string.reuse_title)) }
            },
            dismissButton = {
                TextButton(onClick = { reuseTitle = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.reuse_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.reuse_body), style = MaterialTheme.typography.bodySmall)
                    // Template chips are offered only when the activity type is known; detail is
                    // read again because this dialog sits outside the Scaffold's null check.
                    val templateType = detail?.activity?.type
                    if (templateType != null) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            for (t in ActivityTemplates.titles(templateType, context)) {
                                // A chip shows as selected only when the field equals that title
                                // exactly; tapping it replaces the whole text, and typing
                                // afterwards deselects it.
                                FilterChip(
                                    selected = editable == t,
                                    onClick = { editable = t },
                                    label = { Text(t) }
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Whatever the field holds when confirming is what reuseAs receives, whether
                    // typed or taken from a chip.
                    OutlinedTextField(
                        value = editable,
                        onValueChange = { editable = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.reuse_new_title)) },
                        singleLine = true
                    )
                }
            }
        )
    }

    // 编辑金额对话框
    editing?.let { e ->
        // The stored row, so a photo attached or deleted in the dialog shows at once.
        val row = detail?.rows?.find { it.member.memberId == e.member.memberId } ?: e
        val thumb = remember(row.member.attachmentPath) {
            // The thumbnail reloads only when the row's attachment path changes and uses
            // loadThumb's default size, while the full preview asks for maxEdge 1600.
            vm.attachmentStore.loadThumb(row.member.attachmentPath)
        }
        // pickTarget must be set before either launcher starts, because both result callbacks read
        // it to find the row. The camera target's second element is stored as pendingUri and also
        // passed as the output uri, so the callback attaches the same file.
        AmountDialog(
            row = row,
            bitmap = thumb,
            onDismiss = { editing = null },
            onSave = { dueText, paidText, noteText, markPaid ->
                scope.launch {
                    // editing is cleared only after saveAmounts succeeds, so the dialog stays open
                    // while the save runs and after a refused amount.
                    ActivityDetailSaveAmountsAction(vm, row, dueText, paidText, noteText, markPaid, editingState, snackbar, context)()
                }
            },
            onPickPhoto = { pickTarget = row; pickImage.launch("image/*") },
            onTakePhoto = {
                pickTarget = row
                val pair = vm.attachmentStore.createCameraTarget(row.member.activityId, row.member.memberId)
                pendingUri = pair.second
                takePicture.launch(pair.second)
            },
            onViewPhoto = { viewingPath = row.member.attachmentPath },
            onDeletePhoto = { scope.launch { ActivityDetailDeleteAttachmentAction(vm, row, snackbar, context)() } }
        )
    }

    // detail is copied to a local because a delegated property cannot be smart-cast, and the
    // editor needs it non-null throughout.
    val splitDetail = detail
    if (splitEditor && splitDetail != null) {
        // The total field starts from the stored total formatted by Money.formatFen, or empty when
        // there is none, and resets if the stored total changes.
        val totalYuanState = remember(splitDetail.activity.totalAmount) {
            mutableStateOf(splitDetail.activity.totalAmount?.let { Money.formatFen(it) } ?: "")
        }
        var totalYuan by totalYuanState
        // One SplitRowUi per member, seeded with inclusion and weight; a stored weight of 0 or
        // less becomes 1, and the last field starts empty. Unsaved edits are replaced whenever
        // detail.rows changes.
        val splitRowsState = remember(splitDetail.rows) {
            mutableStateOf(
                splitDetail.rows.map {
                    SplitRowUi(
                        it.member.memberId,
                        it.name,
                        it.studentNo,
                        it.member.included,
                        it.member.weight.coerceAtLeast(1),
                        ""
                    )
                }
            )
        }
        var splitRows by splitRowsState
        AlertDialog(
            onDismissRequest = { splitEditor = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The editor closes only when applySplit succeeds; otherwise it
                        // stays open with the user's edits intact.
                        ActivityDetailApplySplitAction(vm, totalYuanState, splitRowsState, splitEditorState, snackbar, context)()
                    }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { splitEditor = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.split_edit_title)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = totalYuan,
                        onValueChange = { totalYuan = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.split_edit_total)) },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    // SplitPlanEditor gets the current total text alongside the rows, and its
                    // callback replaces splitRows as a whole.
                    SplitPlanEditor(totalYuan, splitRows, { splitRows = it })
                }
            }
        )
    }

    // 凭证全屏预览
    viewingPath?.let { path ->
        val bmp = remember(path) { vm.attachmentStore.loadThumb(path, maxEdge = 1600) }
        // The preview decodes with maxEdge 1600, reloads only when the path changes, and shows a
        // fallback message when loadThumb returns null. It is composed after AmountDialog, so
        // tapping a thumbnail there leaves both dialogs set at once.
        AlertDialog(
            onDismissRequest = { viewingPath = null },
            confirmButton = { TextButton(onClick = { viewingPath = null }) { Text(stringResource(R.string.cd_close)) } },
            title = { Text(stringResource(R.string.payment_proof)) },
            text = {
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = stringResource(R.string.payment_proof),
                        modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit
                    )
                } else {
                    Text(stringResource(R.string.proof_cannot_show))
                }
            }
        )
    }
}

/**
 * Joins the member's detail parts with " · "; it is composable because each part comes from
 * stringResource. For example, a PAYMENT member with a student number, included, a due amount and
 * amountPaid 0 yields only the student-number and due parts, since a zero payment is skipped.
 */
@Composable
private fun buildSupport(type: ActivityType, row: ActivityMemberRow): String {
    // Shown in place of the due amount when amountDue is null.
    val emDash = stringResource(R.string.em_dash)
    val parts = ArrayList<String>()
    val m = row.member
    row.studentNo?.let { parts.add(stringResource(R.string.student_no_label, it)) }
    // The not-in-split label is added for any excluded member, whatever the activity type.
    if (!m.included) {
        parts.add(stringResource(R.string.not_in_split))
    }
    if (type == ActivityType.PAYMENT || type == ActivityType.SPLIT) {
        parts.add(
            stringResource(
                R.string.amount_due_short,
                m.amountDue?.let { Money.formatDisplay(LocalContext.current, it) } ?: emDash
            )
        )
        // A null or zero paid amount adds nothing to the line.
        m.amountPaid?.takeIf { it > 0L }?.let {
            parts.add(stringResource(R.string.amount_paid_short, Money.formatDisplay(LocalContext.current, it)))
        }
    }
    // A note is appended last, unchanged.
    m.note?.let { parts.add(it) }
    return parts.joinToString(" · ")
}

/**
 * Edits one member's due amount, paid amount and note, and offers photo proof actions, forwarding
 * every action to the caller. onSave receives the three raw texts plus a paid flag: null from
 * Save, true from mark paid and false from mark unpaid.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun AmountDialog(
    row: ActivityMemberRow,
    bitmap: Bitmap?,
    onDismiss: () -> Unit,
    onSave: (String, String, String, Boolean?) -> Unit,
    onPickPhoto: () -> Unit,
    onTakePhoto: () -> Unit,
    onViewPhoto: () -> Unit,
    onDeletePhoto: () -> Unit
) {
    // Seeded without a remember key. The caller drops the dialog from composition when editing
    // becomes null, so the next opening seeds again from the row, using formatFen for amounts and
    // empty strings for nulls.
    var due by remember { mutableStateOf(row.member.amountDue?.let { Money.formatFen(it) } ?: "") }
    var paid by remember { mutableStateOf(row.member.amountPaid?.let { Money.formatFen(it) } ?: "") }
    var note by remember { mutableStateOf(row.member.note ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(due, paid, note, null) }) {
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.edit_member_title, row.name)) },
        text = {
            Column {
                OutlinedTextField(
                    value = due,
                    onValueChange = { due = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.amount_due)) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = paid,
                    onValueChange = { paid = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.amount_paid)) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.note_label)) },
                    minLines = 2
                )
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.payment_proof), style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                // The thumbnail is shown only when one was loaded; it is cropped to a 120 dp
                // strip, and tapping it calls onViewPhoto.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.payment_proof),
                        modifier = Modifier.fillMaxWidth().height(120.dp).combinedClickable(onClick = onViewPhoto),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(6.dp))
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onPickPhoto) { Text(stringResource(R.string.pick_gallery)) }
                    OutlinedButton(onClick = onTakePhoto) { Text(stringResource(R.string.pick_camera)) }
                    // Delete is offered only while the row passed in has an attachment path.
                    if (row.member.attachmentPath != null) {
                        OutlinedButton(onClick = onDeletePhoto) { Text(stringResource(R.string.delete_image)) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons save the current texts together with an explicit paid flag,
                    // true or false respectively.
                    Button(onClick = { onSave(due, paid, note, true) }) { Text(stringResource(R.string.mark_paid)) }
                    OutlinedButton(onClick = { onSave(due, paid, note, false) }) { Text(stringResource(R.string.mark_unpaid)) }
                }
            }
        }
    )
}
