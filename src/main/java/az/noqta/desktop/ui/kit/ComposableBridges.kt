package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composer

// The closure classes implement composable function types (`@Composable () -> Unit`,
// `@Composable (ColumnScope) -> Unit`, ...). The Compose compiler gives such a class only
// `invoke(Composer, int)`-shaped bridges, not the all-object `invoke` of the FunctionN interface
// that a caller holding the function type calls, so passing one as a value fails with
// AbstractMethodError. A closure class extends the base of its arity, which adds that bridge.

/** Base of a closure class that implements `@Composable () -> Unit`. */
abstract class ComposableBridge0 {
    open fun invoke(composer: Composer, changed: Int): Any? = throw AbstractMethodError()
    fun invoke(composer: Any?, changed: Any?): Any? = invoke(composer as Composer, changed as Int)
}

/** Base of a closure class that implements `@Composable (A) -> Unit`. */
abstract class ComposableBridge1 {
    open fun invoke(p1: Any?, composer: Composer, changed: Int): Any? = throw AbstractMethodError()
    fun invoke(p1: Any?, composer: Any?, changed: Any?): Any? = invoke(p1, composer as Composer, changed as Int)
}

/** Base of a closure class that implements `@Composable (A, B) -> Unit`. */
abstract class ComposableBridge2 {
    open fun invoke(p1: Any?, p2: Any?, composer: Composer, changed: Int): Any? = throw AbstractMethodError()
    fun invoke(p1: Any?, p2: Any?, composer: Any?, changed: Any?): Any? =
        invoke(p1, p2, composer as Composer, changed as Int)
}
