/*
 * Holds the branch login record and draws it as a card that switches between a read-only status
 * view and an inline login form. The caller owns the editing flag and supplies both callbacks, so
 * the card keeps no state of its own and simply redraws when that flag flips.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.collections.mapOf

/**
 * One configured branch login.
 */
data class AccBranch(
    val branchId: Int,
    val title: String,
    val loginPhone: String?,
    val hasLogin: Boolean,
    val loginStatus: String?,
)

/**
 * hasLogin drives the tag text and its warn style, the status color and the button label together,
 * so a branch with a loginStatus but hasLogin false still shows the missing tag.
 */
@Composable
private fun BranchCard(
    branch: AccBranch,
    editing: Boolean,
    onEdit: () -> Unit,
    onDone: () -> Unit,
) {
    DCard(padding = 20) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TealIcon(Icons.Outlined.Storefront)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title the row space left after the icon and spacer, which
                // pushes the tag to the right edge.
                Text(
                    branch.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = NQ.Black,
                    modifier = Modifier.weight(1f),
                )
                // warn is the inverse of hasLogin, so only branches without a login get the
                // warning style.
                DTag(
                    if (branch.hasLogin) wt("branch_status_configured") else wt("branch_status_missing"),
                    warn = !branch.hasLogin,
                )
            }
            // The 4 dp spacers add to the column's 14 dp spacing, so the divider gets a wider gap
            // than the other rows.
            VSpace(4); HLine(); VSpace(4)

            // When editing, the form's own status line replaces the plain status text, and there
            // is no edit button, so the card relies on onDone to leave edit mode.
            if (editing) {
                // Inline edit form rendered in place.
                BranchLoginForm(branch, onDone = onDone)
            } else {
                // With no loginStatus the placeholder text is shown in gray or teal by hasLogin.
                Text(
                    branch.loginStatus ?: wt("branch_login_new"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (branch.hasLogin) NQ.TealDark else NQ.Gray,
                )
                // The button only reports the click through onEdit and never sets editing itself,
                // so nothing changes unless the caller flips the flag.
                AccButton(
                    if (branch.hasLogin) wt("branch_edit_btn") else wt("branch_new_btn"),
                    icon = Icons.Outlined.Edit,
                    onClick = onEdit,
                )
            }
        }
    }
}
