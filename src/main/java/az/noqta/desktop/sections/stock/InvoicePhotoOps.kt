/*
 * Holds the invoice-photo flow's network steps as suspend function values in one immutable object,
 * so callers invoke fields such as parse or receive instead of the API directly. Pages as IpPage
 * values go to parse with a supplier id, while the supplier and ingredient lists and create calls
 * support the form that receive submits. The last three steps have defaults, so a hand-built
 * instance needs only the first six.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.UploadFile
import java.io.File

/**
 * Injectable network operations for the invoice-photo flow, so they can be
 * replaced with fakes. [live] wires them to the real API.
 */
class InvoicePhotoOps(
    val parse: suspend (pages: List<IpPage>, supplierId: Int) -> ApiResult,
    val suppliers: suspend () -> List<SSupplier>,
    val ingredients: suspend () -> List<SIng>,
    val createSupplier: suspend (name: String, phone: String, note: String) -> ApiResult,
    val createIngredient: suspend (name: String, unit: String, costPerUnit: Double, packs: String) -> ApiResult,
    val receive: suspend (form: Map<String, Any?>) -> ApiResult,
    val prepare: suspend (List<File>) -> List<Result<IpPage>> = InvoicePhotoOpsClosure(),
    val attach: suspend (List<File>) -> ApiResult = InvoicePhotoOpsClosure2(),
    val vatPayer: suspend () -> Boolean? = InvoicePhotoOpsClosure3(),
) {
    /**
     * Holds the single shared live instance, created when the companion is first accessed.
     */
    companion object {
        /**
         * Keeps the default prepare and attach. Uploads are named by position and kind, such as
         * page1.jpg or page2.pdf; a supplier id of zero or below is sent as null; ingredients
         * keeps only stockable items.
         */
        val live = InvoicePhotoOps(
            parse = { pages, sid ->
                Api.postMultipart(
                    "panel/invoice-photo-parse",
                    mapOf("supplier_id" to (if (sid > 0) sid else null)),
                    pages.mapIndexed { i, p -> UploadFile("photos[]", "page${i + 1}." + (if (p.pdf) "pdf" else "jpg"), p.mime, p.bytes) },
                    timeoutSec = 170,
                )
            },
            suppliers = { SLoad.suppliers() },
            ingredients = { SLoad.ingredients().filter { it.stockable } },
            createSupplier = { n, p, note -> Api.post("panel/supplier-create", mapOf("name" to n, "phone" to p, "note" to note)) },
            createIngredient = { n, u, c, packs ->
                Api.post("panel/ingredient-create", mapOf("name" to n, "unit" to u, "cost_per_unit" to SF.post(c), "packs" to packs))
            },
            receive = { form -> Api.post("panel/invoice-receive", form, timeoutSec = 60) },
            // A failed lookup yields null instead of an exception.
            vatPayer = { runCatching { SLoad.vatPayer() }.getOrNull() },
        )
    }
}
