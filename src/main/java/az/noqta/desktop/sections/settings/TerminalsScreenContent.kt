/*
 * Wraps the terminals column in DScroll, rebuilding it from the current TermState on each
 * composition.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DScroll
import java.io.File

internal class TerminalsScreenContent(
    private val api: TermApi,
    private val reload: () -> Unit,
    private val askState: MutableState<TermAsk?>,
    private val pickFile: () -> File?,
) {
    @Composable
    fun Content(st: TermState) {
        DScroll {
            // with supplies the class instance, and the DScroll content lambda must supply the
            // ColumnScope that Content extends.
            with(TerminalsScreenColumnContent(st, api, reload, askState, pickFile)) {
                Content()
            }
        }
    }
}
