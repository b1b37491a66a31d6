/*
 * Wraps one suspending call as a function object that takes a CoroutineScope, with the business id
 * and three state holders bound when it is built.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Loads the reservation settings, tables and metadata for the given business. */
internal class PosReservationsResSettingsClosure2x1x1(
    private val bid: Int,
    private val form: MutableState<ResForm>,
    private val tables: MutableState<List<JsonObject>>,
    private val meta: MutableState<Loadable<JsonObject>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is ignored, and resSettingsLoad receives the state holders themselves
        // rather than their current values.
        resSettingsLoad(bid, form, tables, meta)
    }
}
