package az.noqta.desktop.sections.pos

/** Loads the closed-shift data of branch [bid]. */
internal class PosOrdersOrdersScreenClosure6x3x1(
    private val bid: Int,
) : suspend () -> Pair<ShiftClosed?, String?> {
    /**
     * The branch id is fixed at construction, so every call loads the same branch.
     */
    override suspend fun invoke(): Pair<ShiftClosed?, String?> = ShiftClosed.cloud(bid)
}
