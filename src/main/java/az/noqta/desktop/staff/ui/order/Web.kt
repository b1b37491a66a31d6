package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.openWeb
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Puts [text] on the system clipboard; a machine without one ignores it. */
fun copyToClipboard(text: String) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/** Opens [url] in the system browser. */
fun openWeb0(url: String) = openWeb(url)
