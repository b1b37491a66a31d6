package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** [DButton] in the form label, click, enabled, [variant], icon. */
@Composable
fun KButton(label: String, onClick: () -> Unit, enabled: Boolean = true, variant: Variant = Variant.Outline, icon: ImageVector? = null) =
    DButton(label, icon, when (variant) {
        Variant.Success -> BtnKind.Green; Variant.DANGER -> BtnKind.Danger; Variant.GHOST -> BtnKind.Ghost; Variant.Outline -> BtnKind.Secondary
    }, enabled = enabled, onClick = onClick)
