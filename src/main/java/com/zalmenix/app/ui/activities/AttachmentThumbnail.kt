/*
 * Builds a composable lambda that draws a member's attachment as a 48dp cropped thumbnail and, on
 * click, stores that attachment path in the shared viewingPath state for the caller to act on.
 */
package com.zalmenix.app.ui.activities

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalmenix.app.R
import com.zalmenix.app.data.repo.ActivityMemberRow

/**
 * The opt-in is what allows combinedClickable, used below with only a click handler.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun attachmentThumbnail(
    row: ActivityMemberRow,
    vm: ActivityDetailViewModel,
    viewingPath: MutableState<String?>,
): @Composable () -> Unit = {
    val bmp = remember(row.member.attachmentPath) {
        // Keyed on the attachment path, so the store is asked again only when the path changes,
        // not on every recomposition.
        vm.attachmentStore.loadThumb(row.member.attachmentPath)
    }
    if (bmp != null) {
        // When loadThumb returns null, nothing is drawn, so there is also no click target.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = stringResource(R.string.payment_proof),
            modifier = Modifier
                .size(48.dp)
                .combinedClickable { viewingPath.value = row.member.attachmentPath },
            contentScale = ContentScale.Crop
        )
    }
}
