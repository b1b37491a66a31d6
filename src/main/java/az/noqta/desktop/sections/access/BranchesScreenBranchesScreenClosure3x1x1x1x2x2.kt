/*
 * Draws the cells of one branch row inside a RowScope, as a composable lambda that the row builder
 * calls with its scope. The five cells take their widths from cols by position, so cols must hold
 * at least five entries. The actions menu does not act on the branch itself: it only writes the
 * branch into the caller's MutableState holders, sheet or askDelete, and leaves the response to
 * whatever reads those states.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// Table row for one branch: title, address, phone, login status and the actions menu.
internal class BranchesScreenBranchesScreenClosure3x1x1x1x2x2(
    private val cols: List<AccCol>,
    private val branch: AccBranch,
    private val ctx: Ctx,
    private val sheet: MutableState<BranchSheet?>,
    private val askDelete: MutableState<AccBranch?>,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(r: RowScope) {
        // with(r) brings the RowScope receiver into scope, which is what makes Modifier.weight
        // usable on the title below.
        with(r) {
            // Columns are read as cols[0] to cols[4]; a shorter list throws
            // IndexOutOfBoundsException when the row is drawn.
            Row(Modifier.accCol(cols[0], r), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink and end in an ellipsis without
                // growing to fill the cell, so the check icon sits right after the text.
                Text(
                    branch.title, style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Only the branch whose id equals ctx.branchId gets the check icon, which has no
                // content description.
                if (branch.id == ctx.branchId) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Outlined.CheckCircle, null, Modifier.size(15.dp), NQ.tealDark)
                }
            }
            // A blank address such as "   " is shown as a dash.
            AccCell(branch.address.ifBlank { "—" }, Modifier.accCol(cols[1], r))
            AccCell(AzPhone.pretty(branch.phone), Modifier.accCol(cols[2], r), maxLines = 1)
            // A null loginStatus shows a dash, and the colour comes from hasLogin alone, so a
            // non-null status can still be drawn gray.
            AccCell(
                branch.loginStatus ?: "—", Modifier.accCol(cols[3], r),
                color = if (branch.hasLogin) NQ.tealDark else NQ.gray,
                size = 12f,
                maxLines = 1,
            )
            Box(Modifier.accCol(cols[4], r), contentAlignment = Alignment.CenterEnd) {
                // remember(branch) keeps the same onClick lambda across recompositions until the
                // branch changes.
                AccMoreMenu(
                    listOf(
                        AccAction(
                            title = wt("branch_login_access_btn"),
                            icon = Icons.Outlined.Key,
                            onClick = remember(branch) { { sheet.value = BranchSheet.Login(branch) } },
                        ),
                        AccAction(
                            title = wt("branch_edit_btn"),
                            icon = Icons.Outlined.Edit,
                            onClick = remember(branch) { { sheet.value = BranchSheet.Edit(branch) } },
                        ),
                        AccAction(
                            title = wt("branch_delete_btn"),
                            icon = Icons.Outlined.Delete,
                            true, true,
                            onClick = remember(branch) { { askDelete.value = branch } },
                        ),
                    ),
                    contentDescription = wt("branch_more_actions"),
                )
            }
        }
    }

}
