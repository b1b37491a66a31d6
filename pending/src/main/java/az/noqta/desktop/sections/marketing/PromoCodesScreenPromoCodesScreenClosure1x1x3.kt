package az.noqta.desktop.sections.marketing

import com.google.gson.JsonElement
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PCode.Companion.list
internal class PromoCodesScreenPromoCodesScreenClosure1x1x3(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    PCode.Companion::class.java,
    "list",
    "list(Lcom/google/gson/JsonElement;)Ljava/util/List;",
    0,
), Function1<JsonElement, List<PCode>> {
    /**
     * Casts the bound receiver back to PCode.Companion, so the reference only works when it was
     * built with that companion as receiver.
     */
    override fun invoke(p0: JsonElement): List<PCode> {
        return (receiver as PCode.Companion).list(p0)
    }
}
