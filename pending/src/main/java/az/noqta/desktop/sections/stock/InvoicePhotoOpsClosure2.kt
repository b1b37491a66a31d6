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
val InvoicePhotoOpsClosure2: suspend (List<File>) -> ApiResult = { files ->
    val body = withContext(Dispatchers.IO) { invoiceUploadFiles(files) }
    Api.postMultipart(
        "panel/invoice-attach",
        files = body, timeoutS = 120,
    )
}
