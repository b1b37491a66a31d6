/*
 * Turns a JSON object into a branch record. Each element read under "terminals" becomes a
 * TermDevice through TermDevice.from, so devices nest inside their branch.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.a
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str

import com.google.gson.JsonObject

data class TermBranch(
    val id: Int,
    val title: String,
    val lockSec: Int,
    val zones: List<String>,
    val background: String,
    val terminals: List<TermDevice>,
) {
    companion object {
        /**
         * Blank zone strings are dropped, and the remaining zones keep their order.
         */
        fun from(o: JsonObject) = TermBranch(
            o.i("id"), o.s("title"), o.i("lock_sec"),
            o.a("zones").map { it.str() }.filter { it.isNotBlank() },
            o.s("background"),
            o.os("terminals").map(TermDevice::from),
        )
    }
}
