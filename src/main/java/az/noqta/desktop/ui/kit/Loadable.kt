package az.noqta.desktop.ui.kit

/** Async data loading state. */
sealed class Loadable<out T> {
    /**
     * Typed as Nothing so one object serves every Loadable<T>.
     */
    data object Loading : Loadable<Nothing>()
    data class Loaded<T>(val value: T) : Loadable<T>()
    data class Failed(val message: String) : Loadable<Nothing>()

    /** Convenience: the loaded value, or null. */
    val loaded: T? get() = (this as? Loaded)?.value

    /** True while the load runs. */
    val loading: Boolean get() = this is Loading
}
