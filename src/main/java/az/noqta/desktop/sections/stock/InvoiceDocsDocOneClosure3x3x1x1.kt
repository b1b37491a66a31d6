/*
 * Uploads the picked files as attachments of one invoice, then reports back through shared Compose
 * state: tick is incremented on success so observers can reload, a toast shows the server error
 * otherwise, and busy is cleared after either result.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InvoiceDocsDocOneClosure3x3x1x1(
    private val id: Int,
    private val picked: List<File>,
    private val tick: MutableState<Int>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Building the upload parts from the picked files runs on the IO dispatcher before the
        // multipart post.
        val up = withContext(Dispatchers.IO) { invoiceUploadFiles(picked) }
        val r = Api.postMultipart("panel/invoice-docadd", mapOf("id" to id), up)
        when (r) {
            is ApiResult.Ok -> tick.value++
            is ApiResult.Err -> Toast.show(r.message)
        }
        // Cleared only once the request has returned, so the caller's busy flag stays set for the
        // whole upload.
        busy.value = false
    }
}
