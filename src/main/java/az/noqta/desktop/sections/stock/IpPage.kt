package az.noqta.desktop.sections.stock

import androidx.compose.ui.graphics.ImageBitmap

/** Bir səhifə: fayl baytları + önizləmə üçün miniatür. */
class IpPage(val name: String, val mime: String, val bytes: ByteArray, val thumb: ImageBitmap?) {
    /**
     * True only for an exact "application/pdf" MIME string; any other value, including case or
     * parameter variants, counts as non-PDF.
     */
    val pdf get() = mime == "application/pdf"
}
