package az.noqta.desktop.sections.stock

/** A task that does nothing and yields null. */
class InvoicePhotoOpsClosure3 : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? = null
}
