package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable

/** [DBadge] coloured by an order or delivery [status]. */
@Composable
fun Badge(text: String, status: String) = when (status) {
    "delivered", "done", "paid" -> DBadge(text, NQ.softGreen, NQ.green)
    "failed", "cancelled", "void" -> DBadge(text, NQ.softRed, NQ.red)
    "on_way" -> DBadge(text, NQ.softBlue, NQ.blue)
    "ready" -> DBadge(text, NQ.teal50, NQ.tealText)
    else -> DBadge(text, NQ.softAmber, NQ.amberText)
}
