package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api

/** The `panel/banquet-snooze` call (15 minutes), then onSnoozed. */
private suspend fun snoozeBanquet(b: Banquet, onSnoozed: () -> Unit) {
    Api.post("panel/banquet-snooze", mapOf("id" to b.id, "minutes" to 15))
    // The result is not inspected; onSnoozed runs after every call that returns.
    onSnoozed()
}
