package az.noqta.desktop.sections.stock

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares every file as an invoice page on the IO dispatcher. Each file gets
 * its own result, so one failing file does not drop the others.
 */
class InvoicePhotoOpsClosure : suspend (List<File>) -> List<Result<IpPage>> {
    override suspend fun invoke(files: List<File>): List<Result<IpPage>> =
    withContext(Dispatchers.IO) { files.map(IpFiles::prepare) }
}
