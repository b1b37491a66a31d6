package az.noqta.desktop.sections.pos

/** Prints the kitchen ticket for the banquet again. */
internal suspend fun printBanquetKitchen(b: Banquet) {
    // browserFallback = true: a repeat of the kitchen ticket, with a toast or the HTML ticket.
    Banquets.printKitchen(b, browserFallback = true)
}
