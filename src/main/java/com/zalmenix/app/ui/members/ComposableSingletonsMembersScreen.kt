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
 * 这里生成 `MembersScreen.kt` 里相关的 lambda 单例对象。
 * 看名字就知道它们不是普通函数，而是 Compose 编译器帮我们缓存下来的 lambda 实例；这样每次重组时不会总是重新创建新的函数对象。
 */
internal object `ComposableSingletons$MembersScreenKt` {
  /**
   * The Int argument of every Function2 and Function3 here carries Compose's change flags, which
   * callers pass through rather than choose.
   */
  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-1`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1856313993, false, MembersScreenLambda1) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-2`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(36390090, false, MembersScreenLambda2) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-3`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(432542491, false, MembersScreenLambda3) as Function2<Composer, Int, Unit>

  /**
   * 添加成员按钮使用的图标。
   */
  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-4`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1718539118, false, @Composable { AddIconContent() }) as Function2<Composer, Int, Unit>

  /**
   * No `as Function3` here: Kotlin's function-type cast checks the arity, and a ComposableLambda
   * counts as a Function2, so it would fail at once; asBlock() casts without that check.
   */
  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-5`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(490800165, false, MembersScreenLambda5).asBlock()

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-6`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1652268960, false, MembersScreenLambda6).asBlock()

  /**
   * RowScope blocks such as this one and lambda-11 can only be passed where row-scoped content is
   * expected.
   */
  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-7`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(417573030, false, MembersScreenLambda7).asBlock()

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-8`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(352294721, false, MembersScreenLambda8) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-9`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1791385041, false, MembersScreenLambda9) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-10`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2096678648, false, MembersScreenLambda10) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-11`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(735083769, false, MembersScreenLambda11).asBlock()

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-12`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-80690426, false, MembersScreenLambda12) as Function2<Composer, Int, Unit>

  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-13`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1398639761, false, MembersScreenLambda13) as Function2<Composer, Int, Unit>

  /**
   * A new entry added after this one needs its own key and block, and its cast type must match
   * that block's parameters.
   */
  @Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
  internal val `lambda-14`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1825909490, false, MembersScreenLambda14) as Function2<Composer, Int, Unit>
}
