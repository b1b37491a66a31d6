package az.noqta.desktop.sections.pos

/** Prints the kitchen ticket for the banquet again. */
private suspend fun printBanquetKitchen(b: Banquet) {
    // reprint = true marks this as a repeat of the kitchen ticket.
    Banquets.printKitchen(b, reprint = true)
}
