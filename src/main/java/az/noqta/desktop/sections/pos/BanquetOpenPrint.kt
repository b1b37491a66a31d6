package az.noqta.desktop.sections.pos

/** Prints the opened banquet via Banquets.printOpened. */
internal suspend fun openBanquetPrint(id: String, b: Banquet, t: String) {
    // Thin wrapper; id, b and t are passed through unchanged.
    Banquets.printOpened(id, b, t)
}
