package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import java.time.LocalDate

/** One adjustable receipt line. The editable fields are Compose state so the row edits in place. */
internal class InvRow(
    val p: JsonObject,           // the product this line refers to
    val fileVat: Boolean,        // VAT flag of the source file
    ingredientId: Int,
    remember: Boolean,
    factor: String,
    qty: String,
    price: String,
    vat: String,
    expires: LocalDate?,         // per-line expiry date
) {
    /**
     * Constructor parameters only seed the initial state; after construction reads and writes go
     * through these delegated properties, so edits recompose any composable that reads them.
     */
    var ingredientId by mutableStateOf(ingredientId)
    var remember by mutableStateOf(remember)
    /**
     * Factor, quantity, price and VAT stay as raw text so partially typed input survives editing.
     */
    var factor by mutableStateOf(factor)
    var qty by mutableStateOf(qty)
    var price by mutableStateOf(price)
    var vat by mutableStateOf(vat)
    /**
     * Null means the line has no expiry date.
     */
    var expires by mutableStateOf(expires)
    /** True once the expiry has been edited. */
    var expiresTouched = false
}
