package az.noqta.desktop.sections.pos

/** Checks whether the cash register of the given branch is open. */
internal class PosOrdersOrdersScreenClosure6x1x1 : suspend (Int) -> Boolean? {
    /**
     * The branch id is passed through unchanged; the result comes straight from PosCash.isOpen.
     */
    override suspend fun invoke(p1: Int): Boolean? = PosCash.isOpen(p1)
}
