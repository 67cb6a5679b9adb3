/*
 * Renders an editable list of split rows, one card per member, with a switch that includes or
 * excludes the member, a weight field, a fixed-amount field, and a preview of each person's due
 * amount. The composable holds no state of its own. The caller owns the row list and passes it in,
 * and every edit builds a new list with only the touched index replaced, then hands it to
 * onChange. syncSplitRows rebuilds that list when the member list changes. The preview is
 * recomputed on every recomposition from the total text and the current rows.
 */
package com.zalmenix.app.ui.activities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import com.zalmenix.app.data.SplitPlan
import com.zalmenix.app.ui.theme.appColors

/**
 * 与成员列表自动同步（保留各人已填的权重/自定义金额）。
 */
fun syncSplitRows(
    current: List<SplitRowUi>,
    members: List<Pair<Long, Pair<String, String?>>>,
): List<SplitRowUi> {
    // If current holds two rows with the same memberId, associateBy keeps the last one.
    val byId = current.associateBy { it.memberId }
    // The output follows the order and contents of members: rows for members no longer listed are
    // dropped, and new members get a default SplitRowUi. Only name and studentNo are refreshed on
    // a reused row.
    return members.map { (id, nameNo) ->
        byId[id]?.copy(name = nameNo.first, studentNo = nameNo.second)
            ?: SplitRowUi(memberId = id, name = nameNo.first, studentNo = nameNo.second)
    }
}

/**
 * The rows come from the caller and are never changed in place; every callback passes a full
 * replacement list.
 */
@Composable
fun SplitPlanEditor(
    totalYuan: String,
    rows: List<SplitRowUi>,
    onChange: (List<SplitRowUi>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null result means the total text did not parse, for example an empty or non-numeric entry,
    // and no preview is shown.
    val totalFen = Money.parseYuanToFen(totalYuan)
    val shares = rows.map { it.toShare() }
    val previewAmounts =
        if (totalFen == null || rows.isEmpty()) {
            // One null per row keeps previewAmounts the same length as rows, so each row simply
            // shows no due amount.
            rows.map { null }
        } else {
            SplitPlan.amounts(totalFen, shares)
        }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.split_editor_help),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // getOrNull yields null if SplitPlan.amounts returns fewer entries than there are rows.
        rows.forEachIndexed { index, row ->
            val due = previewAmounts.getOrNull(index)
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (row.included)
                        MaterialTheme.appColors.split.container.copy(alpha = 0.55f)
                    else
                        MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(row.name, style = MaterialTheme.typography.titleSmall)
                            val subtitle = buildList {
                                row.studentNo?.let { add(stringResource(R.string.student_no_label, it)) }
                                due?.let {
                                    add(
                                        stringResource(
                                            R.string.amount_due_short,
                                            Money.formatDisplay(LocalContext.current, it),
                                        )
                                    )
                                }
                            }.joinToString(" · ")
                            // If a row has neither a student number nor a due amount, the subtitle
                            // line is skipped rather than drawn empty.
                            if (subtitle.isNotEmpty()) {
                                Text(
                                    subtitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (row.included) MaterialTheme.appColors.split.color
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Text(
                            stringResource(R.string.split_participate),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Toggling only flips included, so a row's weight and custom amount
                        // survive being switched off and back on.
                        Switch(
                            checked = row.included,
                            onCheckedChange = { on ->
                                onChange(rows.mapIndexed { i, r ->
                                    if (i == index) r.copy(included = on) else r
                                })
                            },
                        )
                    }
                    // The weight and fixed-amount inputs appear only for included rows.
                    if (row.included) {
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Weight input drops non-digit characters and clamps the result to at
                            // least 1. For example, "a3b" becomes 3, "0" becomes 1, and an empty
                            // or overflowing entry (toIntOrNull returns null) becomes 1. Clearing
                            // the field therefore shows "1" again.
                            OutlinedTextField(
                                value = row.weight.toString(),
                                onValueChange = { s ->
                                    val w = s.filter { it.isDigit() }.toIntOrNull()?.coerceAtLeast(1) ?: 1
                                    onChange(rows.mapIndexed { i, r -> if (i == index) r.copy(weight = w) else r })
                                },
                                label = { Text("权重") },
                                singleLine = true,
                                modifier = Modifier.widthIn(min = 88.dp).weight(1f),
                            )
                            // The typed text is stored as-is with no validation; only what toShare
                            // and SplitPlan.amounts make of it affects the preview.
                            OutlinedTextField(
                                value = row.customYuan,
                                onValueChange = { s ->
                                    onChange(rows.mapIndexed { i, r -> if (i == index) r.copy(customYuan = s) else r })
                                },
                                label = { Text(stringResource(R.string.split_fixed)) },
                                placeholder = { Text("留空则按权重") },
                                singleLine = true,
                                modifier = Modifier.weight(1.4f),
                            )
                        }
                    }
                }
            }
        }
    }
}
