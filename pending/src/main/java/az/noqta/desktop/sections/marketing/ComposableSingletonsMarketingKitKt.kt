/*
 * Keeps three composable lambdas, each built once by composableLambdaInstance from a fixed integer
 * key and an implementation object, and held in an object so every caller shares the same
 * instance. The first two take only a Composer and an Int; the third also takes a Triple of two
 * strings and an ImageVector.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.vector.ImageVector

// Cached composable lambdas used by MarketingKit.kt.
object `ComposableSingletons$MarketingKitKt` {
  internal val `lambda$_2030598186`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2030598186, false, ComposableSingletonsMarketingKitKt2) as Function2<Composer, Int, Unit>

  internal val `lambda$_1938574184`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1938574184, false, ComposableSingletonsMarketingKitKt1) as Function2<Composer, Int, Unit>

  internal val `lambda$_906758849`: Function3<Triple<String, String, ImageVector>, Composer, Int, Unit> =
      composableLambdaInstance(-906758849, false, ComposableSingletonsMarketingKitKt3) as Function3<Triple<String, String, ImageVector>, Composer, Int, Unit>
}
