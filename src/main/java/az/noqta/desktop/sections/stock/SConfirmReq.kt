/*
 * Bundles a confirmation prompt's title, text, button label, danger flag and action.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.tr

data class SConfirmReq(
    val title: String,
    val text: String = "",
    val yes: String = tr("confirm"),
    val danger: Boolean = false,
    val action: () -> Unit,
)
