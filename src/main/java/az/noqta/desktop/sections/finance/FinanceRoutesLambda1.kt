/*
 * Wraps PaymentScreen as a composable value that takes a Ctx and passes it through unchanged.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

internal val PaymentRoute: @Composable (Ctx) -> Unit = { ctx -> PaymentScreen(ctx) }
