/*
 * Draws one member row of a lazy list by index, and tapping the row toggles that member in the
 * view model.
 */
package com.zalmenix.app.ui.subgroups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalmenix.app.data.entity.Member

class SubGroupEditItemContent(
  private val items: List<Member>,
  private val vm: SubGroupEditViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val m = items[i]
    ListItem(
        headlineContent = SubGroupEditHeadline(m),
        modifier = Modifier.clickable(
            onClick = remember(vm, m, {
              {
                vm.toggleMember(m)
              }
            })
        ),
        supportingContent = m.studentNo?.let { SubGroupEditStudentNoLine(it) },
        trailingContent = SubGroupEditTrailing(vm, m)
    )
  }
}
