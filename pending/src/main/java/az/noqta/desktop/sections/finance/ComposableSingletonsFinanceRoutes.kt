/*
 * Holds seven composable lambdas, each built once when the object initialises. Each takes a Ctx
 * and passes it straight to one screen composable, from PnlScreen through TimesheetScreen. The
 * lambdas keep no state of their own, and every read of a field returns the same instance.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import az.noqta.desktop.sections.Ctx

object ComposableSingletonsFinanceRoutes {
  /**
   * Each integer given to composableLambdaInstance is a key that stays distinct across these
   * values. The cast exposes the Composer and change-flag Int parameters, which the Compose
   * runtime supplies on every call.
   */
  internal val lambda1429485586: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(1429485586, false) @Composable { it: Ctx ->
    PnlScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda-1506515881`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-1506515881, false) @Composable { it: Ctx ->
    FiscalScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda-1734695085`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-1734695085, false) @Composable { it: Ctx ->
    CashScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda-375729256`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-375729256, false) @Composable { it: Ctx ->
    PayTypesScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda-603908460`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-603908460, false) @Composable { it: Ctx ->
    Acc1cScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val lambda1657664790: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(1657664790, false) @Composable { it: Ctx ->
    PayrollScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>

  internal val lambda526878165: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(526878165, false) @Composable { it: Ctx ->
    TimesheetScreen(ctx = it)
  } as Function3<Ctx, Composer, Int, Unit>
}
