/*
 * Wraps each menu route's screen object in a composable lambda made once under a fixed key, so
 * every caller reuses these six instances rather than building new lambdas. Each wrapper passes
 * false as the tracked flag. The cast exposes the three-argument form, which takes the context,
 * the current composer and the change bits.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import az.noqta.desktop.sections.Ctx

// Screen content for each menu route.
internal object `ComposableSingletons$MenuRoutesKt` {
  /**
   * This key equals the one the products object passes to traceEventStart, so this wrapper and its
   * trace events share one identity.
   */
  internal val `lambda$812431495`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        812431495,
        false,
        ComposableSingletonsMenuRoutesProducts
      ) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$2944038`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        2944038,
        false,
        ComposableSingletonsMenuRoutesCategories
      ) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$-806543419`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        -806543419,
        false,
        ComposableSingletonsMenuRoutesIngredients
      ) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$-1616030876`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        -1616030876,
        false,
        ComposableSingletonsMenuRoutesModifiers
      ) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$1869448963`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        1869448963,
        false,
        ComposableSingletonsMenuRoutesCombo
      ) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$1059961506`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(
        1059961506,
        false,
        ComposableSingletonsMenuRoutesBizLunch
      ) as Function3<Ctx, Composer, Int, Unit>
}
