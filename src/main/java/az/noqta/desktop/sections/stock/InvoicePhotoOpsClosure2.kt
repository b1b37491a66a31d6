package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the files to "panel/invoice-attach" as a multipart request with a
 * two-minute timeout; the upload parts are built on the IO dispatcher.
 */
class InvoicePhotoOpsClosure2 : suspend (List<File>) -> ApiResult {
    override suspend fun invoke(files: List<File>): ApiResult {
    val body = withContext(Dispatchers.IO) { invoiceUploadFiles(files) }
    return Api.postMultipart(
        "panel/invoice-attach",
        files = body, timeoutSec = 120,
    )
}
}
