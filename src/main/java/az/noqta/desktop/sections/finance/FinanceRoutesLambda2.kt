/*
 * Wraps FinOpsScreen as a composable value that takes a Ctx and passes it through unchanged.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

internal val FinOpsRoute: @Composable (Ctx) -> Unit = { ctx -> FinOpsScreen(ctx) }
