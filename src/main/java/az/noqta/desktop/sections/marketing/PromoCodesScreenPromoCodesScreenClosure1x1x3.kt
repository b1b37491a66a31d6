/*
 * Wraps a receiver as a JsonElement-to-List<PCode> function, casting it to PCode.Companion on each
 * call and delegating to list.
 */
package az.noqta.desktop.sections.marketing

import com.google.gson.JsonElement

// Bound reference to PCode.Companion.list
internal class PromoCodesScreenPromoCodesScreenClosure1x1x3(
    private val receiver: Any?,
) : Function1<JsonElement, List<PCode>> {
    override fun invoke(p0: JsonElement): List<PCode> {
        return (receiver as PCode.Companion).list(p0)
    }
}
