/*
 * Holds one shared composable block with a ColumnScope receiver, wrapped once by
 * composableLambdaInstance under a fixed key and untracked, so every caller gets the same
 * instance.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$MenuProductsKt` {
  internal val `lambda$-1549014904`: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -1549014904,
        false,
        `ComposableSingletons$MenuProductsKt$1`
      ) as Function3<ColumnScope, Composer, Int, Unit>
}
