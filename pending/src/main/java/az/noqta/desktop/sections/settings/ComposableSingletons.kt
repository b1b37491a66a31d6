/*
 * Holds one shared composable function of type (Ctx, Composer, Int) -> Unit per settings route
 * body, each built once when the object is first loaded, so every recomposition reuses the same
 * instance. Each field pairs a fixed group key with a body. The first body is written inline and
 * wraps a PlanScreen call in source information and optional trace events, while every other field
 * wraps a named function object. A negative key is written with an underscore in the field name,
 * so `lambda$_533652479` holds key -533652479.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.sections.Ctx

// Composable route bodies of the settings section, each keyed by its Compose group key.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsRoutesKt` {
    /**
     * The false argument marks the lambda as not tracked. The cast to Function3 is unchecked,
     * which the annotation on the object silences.
     */
    internal val `lambda$89629123`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(89629123, false) { it: Ctx, composer: Composer, changed: Int ->
            sourceInformation(composer, "C6@255L14:SettingsRoutes.kt#xtpaxh")
            // Trace start and trace end each sit behind their own isTraceInProgress check, so no
            // trace work runs while tracing is off.
            if (isTraceInProgress()) {
                // Passes the group key, the incoming changed bits, -1, and a label that names this
                // lambda and its source position.
                traceEventStart(
                    89629123, changed, -1,
                    "az.noqta.desktop.sections.settings.ComposableSingletons\$SettingsRoutesKt.lambda\$89629123.<anonymous> (SettingsRoutes.kt:6)"
                )
            }
            // Masking with 0xe keeps only bits 1 to 3 of changed, so changed = 7 reaches
            // PlanScreen as 6. The Ctx value is forwarded unchanged.
            PlanScreen(it, null, composer, 0xe and changed, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } as Function3<Ctx, Composer, Int, Unit>

    /**
     * Like the fields below, this one only binds its key to an existing body object without adding
     * any tracing of its own here.
     */
    internal val `lambda$1925471970`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(1925471970, false, ComposableSingletonsSettingsRoutesKtLambda1925471970x1) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_533652479`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-533652479, false, ComposableSingletonsSettingsRoutesKtClosure5) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$1302190368`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(1302190368, false, ComposableSingletonsSettingsRoutesKtLambda1302190368x1) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1156934081`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-1156934081, false, ComposableSingletonsSettingsRoutesKtClosure) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$678908766`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(678908766, false, ComposableSingletonsSettingsRoutesKtLambda678908766x1) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1780215683`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-1780215683, false, ComposableSingletonsSettingsRoutesKtClosure3) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$55627164`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(55627164, false, ComposableSingletonsSettingsRoutesKtLambda55627164x1) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$1891470011`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(1891470011, false, ComposableSingletonsSettingsRoutesKtLambda1891470011x1) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_567654438`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-567654438, false, ComposableSingletonsSettingsRoutesKtClosure6) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_1967558846`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-1967558846, false, ComposableSingletonsSettingsRoutesKtClosure4) as Function3<Ctx, Composer, Int, Unit>

    internal val `lambda$_131715999`: Function3<Ctx, Composer, Int, Unit> =
        composableLambdaInstance(-131715999, false, ComposableSingletonsSettingsRoutesKtClosure2) as Function3<Ctx, Composer, Int, Unit>
}
