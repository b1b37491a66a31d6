/*
 * Builds the terminals settings column, capped at 1100 dp wide: a PIN card on top, then one card
 * per branch in st.branches order. Every card shares the same api and reload callback, and hands
 * any TermAsk it raises to askState.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

internal class TerminalsScreenColumnContent(
    private val st: TermState,
    private val api: TermApi,
    private val reload: () -> Unit,
    private val askState: MutableState<TermAsk?>,
    private val pickFile: () -> File?,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.widthIn(max = 1100.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TermPinCard(st.ownerPinSet, api, reload) { askState.value = it }
            st.branches.forEach { branch ->
                key(branch.id) {
                    TermBranchCard(branch, st.lockChoices, api, pickFile, reload) {
                        askState.value = it
                    }
                }
            }
        }
    }
}
