/*
 * Builds a profile header row with a round person icon, a text column showing who is signed in and
 * their role and branch, and, for owners not on a terminal, a branch-switch button. The class is
 * used as a composable lambda over a ColumnScope. It reads the Session fields on each composition,
 * changes no state itself, and passes only button clicks on through onSwitchBranch.
 */
package az.noqta.desktop.staff.ui.profile

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Card content with the signed-in user's avatar, name, role and branch. */
internal class ProfileScreenProfileScreenClosure1x1x1(
    private val session: Session,
    private val onSwitchBranch: () -> Unit,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
@Composable
override fun invoke(
    scope: ColumnScope,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(52.dp).clip( CircleShape).background(
                NQ.Teal50
            ), contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Outlined.Person, null, Modifier.size(26.dp),
                tint = NQ.TealDark
            )
        }
        // Weight 1f makes the text column take the width left in the row, which pushes the
        // optional button to the far end.
        Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
            // The display name falls back in order. If the name is blank, the branch title is
            // shown, and if that is also blank, the formatted phone is shown.
            Text(
                session.name.ifBlank { session.branchTitle.ifBlank { session.prettyPhone } },
                style = inter(size = 17.sp, weight = FontWeight.Bold, color = NQ.Black)
            )
            Text(
                when {
                    // The role is matched as an exact string, so any value other than "owner" or
                    // "branch" takes the else branch.
                    session.role == "owner" -> tr("profile_owner")
                    // A branch login shows its branch title, or a generic label when the title is
                    // blank.
                    session.role == "branch" -> session.branchTitle.ifBlank { tr("profile_branch_login") }
                    else -> session.position.ifBlank { tr("profile_staff_fallback") }
                },
                style = inter(
                    size = 13.sp,
                    color = NQ.Gray
                )
            )
            // This line is left out when the branch name is blank, so no empty line appears.
            if (session.branchName.isNotBlank()) {
                Text(
                    tr("profile_working_branch", session.branchName),
                    style = inter(
                        size = 13.sp,
                        color = NQ.Text2
                    )
                )
            }
        }
        // The switch button needs both conditions, so an owner session on a terminal never sees
        // it.
        if (session.isOwner && !session.isTerminal) {
            DButton(tr("profile_switch_branch"), icon = Icons.Outlined.Storefront) { onSwitchBranch() }
        }
    }
}

}
