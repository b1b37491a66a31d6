/*
 * Works as a suspend lambda run in a coroutine scope. It sends the optional id and the current
 * name field to MGroups.save, then updates the shared Compose states from the returned pair.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Saves the group name, then hands the saved name on or shows the error. */
internal class MenuGroupsMGroupNameSheetClosure1x1x1(
    private val id: Int?,
    private val onSaved: (String) -> Unit,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val (saved, err) = MGroups.save(id, nameState.value)
        // Cleared before the branch, so the busy flag drops on success and on failure alike.
        busyState.value = false
        if (saved != null) {
            onSaved(saved)
        } else {
            errorState.value = err
        }
    }
}
