package az.noqta.desktop.sections.stock

/** A task that does nothing and yields null. */
val InvoicePhotoOpsClosure3: suspend () -> Any? = { null }
