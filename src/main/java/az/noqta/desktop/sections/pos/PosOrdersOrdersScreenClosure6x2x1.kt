package az.noqta.desktop.sections.pos

/** Opens the cash register of the given branch for a cashier. */
internal class PosOrdersOrdersScreenClosure6x2x1 : suspend (Int, String) -> String? {
    /**
     * Returns whatever string PosCash.open gives for this branch and cashier.
     */
    override suspend fun invoke(p1: Int, p2: String): String? = PosCash.open(p1, p2)
}
