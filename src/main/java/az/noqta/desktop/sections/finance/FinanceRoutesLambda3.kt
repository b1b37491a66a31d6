/*
 * Wraps FiscalScreen as a composable value that takes a Ctx and passes it through unchanged.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

internal val FiscalRoute: @Composable (Ctx) -> Unit = { ctx -> FiscalScreen(ctx) }
