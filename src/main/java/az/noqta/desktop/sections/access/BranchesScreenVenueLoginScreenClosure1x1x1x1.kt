/*
 * Draws a branch header (title, a subtitle line and a divider), then that branch's login form. The
 * form sits inside a key on the branch and a shared counter. Its reload callback bumps the counter
 * before calling the supplied reload, so each reload recreates the form and discards its
 * remembered state.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal class BranchesScreenVenueLoginScreenClosure1x1x1x1(
    private val branch: AccBranch,
    private val reload: () -> Unit,
    private val formKeyState: MutableState<Int>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(branch.title, style = inter(16.sp, FontWeight.Bold, NQ.black))
        // Empty parts are dropped before joining. For example, address "Main St" with a blank
        // phone gives "Main St", and both empty gives an empty line.
        Text(
            listOf(
                branch.address,
                AzPhone.pretty(branch.phone).takeIf { branch.phone.isNotBlank() } ?: "",
            ).filter { it.isNotEmpty() }.joinToString(" · "),
            style = inter(13.sp, color = NQ.gray),
        )
        HorizontalDivider(color = NQ.border)
        // Bumping the form key recreates the login form for this branch.
        key(branch, formKeyState.value) {
            // The callback is remembered per reload function, so a new reload lambda from the
            // caller yields a fresh callback.
            val onReload = remember(reload) {
                {
                    formKeyState.value = formKeyState.value + 1
                    reload()
                }
            }
            BranchLoginForm(branch, onReload)
        }
    }

}
