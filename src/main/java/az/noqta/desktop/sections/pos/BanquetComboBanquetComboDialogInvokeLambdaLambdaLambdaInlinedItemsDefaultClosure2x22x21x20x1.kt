package az.noqta.desktop.sections.pos

/**
 * Default item key selector; yields no key.
 */
object BanquetComboBanquetComboDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x22x21x20x1 : (Any?) -> Any? {
    /**
     * A null key lets the list fall back to keying items by their position.
     */
    override fun invoke(it: Any?): Any? = null
}
