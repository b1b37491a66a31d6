package az.noqta.desktop.staff.fiscal

/** Orders queued entries by their [FiscalCoordinator.Queued.at] time. */
class FiscalCoordinatorQueuedLambdaInlinedSortedByClosure3x1<T> : Comparator<T> {
    /**
     * Casts both sides to Queued, so it must only be used on lists of Queued; null at values go
     * through compareValues.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as FiscalCoordinator.Queued).at, (b as FiscalCoordinator.Queued).at)
}
