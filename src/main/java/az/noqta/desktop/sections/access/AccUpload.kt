package az.noqta.desktop.sections.access

import androidx.compose.ui.graphics.ImageBitmap

/** Şəkil yükləmək üçün hazırlanmış fayl (baytlar + bitmap + sahə adı + fayl adı). */
class AccUpload(
    val bytes: ByteArray,
    val preview: ImageBitmap,
    val field: String = "image",          // sahə adı
    val filename: String = "photo.jpg",
) {

}
