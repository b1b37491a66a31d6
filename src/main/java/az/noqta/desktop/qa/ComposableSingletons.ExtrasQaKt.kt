package az.noqta.desktop.qa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.SupervisorAccount
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DButton

/**
 * Holds two fixed top-bar button rows for staff screens. Every onClick is empty, so pressing a
 * button changes nothing. Labels come from tr keys, so renaming a key means updating it here too.
 * The staff details button appears in both rows.
 */
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$ExtrasQaKt` {
  // Static preview content for the staff top bar: waiter hand-over and staff details.
  internal val `lambda$-1846240834`: @Composable RowScope.() -> Unit = {
    DButton(
        text = tr("desk_waiter_hand"),
        icon = Icons.Outlined.SupervisorAccount,
        onClick = {},
    )
    DButton(
        text = tr("desk_staff_details"),
        icon = Icons.Outlined.Info,
        onClick = {},
    )
  }

  // Static preview content for the staff top bar: take table and staff details.
  internal val `lambda$-1836353049`: @Composable RowScope.() -> Unit = {
    DButton(
        text = tr("ts_take_table"),
        icon = Icons.Outlined.PersonAdd,
        onClick = {},
    )
    DButton(
        text = tr("desk_staff_details"),
        icon = Icons.Outlined.Info,
        onClick = {},
    )
  }
}
