/*
 * Holds fourteen composable content blocks as single shared instances, each wrapped once by
 * composableLambdaInstance with a fixed integer key and a false tracked flag. Because they live in
 * an object, every instance is built when the object is first accessed, and the same reference is
 * returned on every later read. Callers that pass these values as content parameters therefore
 * keep a stable identity across recompositions. Blocks typed with only Composer and Int take no
 * receiver, while the LazyItemScope and RowScope ones must be invoked inside that scope.
 */
package com.zalmenix.app.ui.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * INTERNAL
 * 这里存放成员页面相关的 lambda 单例对象。
 * 它们不是普通函数，而是 Compose 编译器帮我们缓存下来的 lambda 实例；这样每次重组时不会总是重新创建新的函数对象。
 */
internal object ComposableSingletonsMembersScreen {
  /**
   * The Int argument of every Function2 and Function3 here carries Compose's change flags, which
   * callers pass through rather than choose.
   */
  @Suppress("UNCHECKED_CAST")
  internal val membersTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1856313993, false, MembersTitleContent) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val addMemberTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(36390090, false, AddMemberTitleContent) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val importTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(432542491, false, ImportTitleContent) as Function2<Composer, Int, Unit>

  /**
   * 添加成员按钮使用的图标。
   */
  @Suppress("UNCHECKED_CAST")
  internal val addIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1718539118, false, @Composable { AddIconContent() }) as Function2<Composer, Int, Unit>

  /**
   * No `as Function3` here: Kotlin's function-type cast checks the arity, and a ComposableLambda
   * counts as a Function2, so it would fail at once; asBlock() casts without that check.
   */
  internal val archivedHeader: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(490800165, false, ArchivedHeaderContent).asBlock()

  internal val emptyRoster: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1652268960, false, EmptyRosterContent).asBlock()

  /**
   * RowScope blocks such as this one and saveLabel can only be passed where row-scoped content is
   * expected.
   */
  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(417573030, false, CancelLabelContent).asBlock()

  @Suppress("UNCHECKED_CAST")
  internal val importHelp: Function2<Composer, Int, Unit> =
      composableLambdaInstance(352294721, false, ImportHelpContent) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val importPlaceholder: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1791385041, false, ImportPlaceholderContent) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val editMemberTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2096678648, false, EditMemberTitleContent) as Function2<Composer, Int, Unit>

  internal val saveLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(735083769, false, SaveLabelContent).asBlock()

  @Suppress("UNCHECKED_CAST")
  internal val nameLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-80690426, false, NameLabelContent) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val studentNoLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1398639761, false, StudentNoLabelContent) as Function2<Composer, Int, Unit>

  /**
   * A new entry added after this one needs its own key and block, and its cast type must match
   * that block's parameters.
   */
  @Suppress("UNCHECKED_CAST")
  internal val noteLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1825909490, false, NoteLabelContent) as Function2<Composer, Int, Unit>
}
