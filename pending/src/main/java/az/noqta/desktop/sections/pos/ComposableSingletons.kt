/*
 * Builds route screens once, when the object is first accessed, as composable lambdas that callers
 * can reuse across compositions. Each field passes a body taking a Ctx to composableLambdaInstance
 * with its own integer key and tracking off. The result is then cast to a Function3 of Ctx,
 * Composer and the changed-flags Int.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.StaffScreens

// Memoized composable route screens used by PosRoutes.kt
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PosRoutesKt` {
    /**
     * The cast is unchecked, hence the suppression on the object. A call through this type passes
     * the Ctx, the current Composer and the changed-flags Int.
     */
    internal val `lambda$_42393268`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(-42393268, false, `ComposableSingletons$PosRoutesKt$4`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1012684275`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(-1012684275, false, `ComposableSingletons$PosRoutesKt$1`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1982975282`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(-1982975282, false, `ComposableSingletons$PosRoutesKt$3`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$1341701007`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(1341701007, false, `ComposableSingletons$PosRoutesKt$lambda$1341701007$1`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    /**
     * Here the body is written inline and hands the incoming Ctx straight to BanquetsScreen.
     */
    internal val `lambda$371410000`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(371410000, false, @Composable { ctx: Ctx -> BanquetsScreen(ctx) }) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_598881007`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(-598881007, false, `ComposableSingletons$PosRoutesKt$5`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1569172014`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(-1569172014, false, `ComposableSingletons$PosRoutesKt$2`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$1755504275`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(1755504275, false, `ComposableSingletons$PosRoutesKt$lambda$1755504275$1`.INSTANCE) as Function3<Ctx, Composer, Int, Unit>

    /**
     * Same inline form, delegating the Ctx to StaffScreens.CashShift.
     */
    internal val `lambda$785213268`: Function3<Ctx, Composer, Int, Unit> = composableLambdaInstance(785213268, false, @Composable { ctx: Ctx -> StaffScreens.CashShift(ctx) }) as Function3<Ctx, Composer, Int, Unit>
}
