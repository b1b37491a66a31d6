package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.staff.data.remote.FiscalOutcome

/** Lifecycle of a fiscal command as the UI sees it: running, done or failed. */
sealed class FiscalUiState {
  object Running : FiscalUiState()
  data class Ok(val outcome: FiscalOutcome) : FiscalUiState()
  /**
   * The uncertain flag separates a failure whose fiscal result is unknown from a definite one.
   */
  data class Failed(val message: String, val uncertain: Boolean) : FiscalUiState()
  /**
   * Separate from Failed, for when no command was issued.
   */
  object NotRequested : FiscalUiState()
}
