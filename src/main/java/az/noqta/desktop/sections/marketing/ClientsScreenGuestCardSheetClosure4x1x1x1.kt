/*
 * Downloads the guest's export through Api.bytes and writes it with Mkt.saveBytes. The file name
 * keeps only the phone's digits, so "+994 50-123" gives noqta-guest-99450123.json.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Exports the card's guest as JSON, named after the digits of the guest's phone. */
internal class ClientsScreenGuestCardSheetClosure4x1x1x1(
    private val g: JsonObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val d = Api.bytes("panel/guest-export", mapOf("id" to i(g, "id")))
        // A null download shows the generic error toast and saves nothing.
        if (d == null) Toast.show(tr("error_generic"))
        else Mkt.saveBytes("noqta-guest-${s(g, "phone").filter { it.isDigit() }}.json", d)
    }
}
