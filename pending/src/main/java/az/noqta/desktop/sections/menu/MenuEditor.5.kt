package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import az.noqta.desktop.shop.ShopLevel
import kotlin.math.min

/** Ölçü vahidi. */
private fun setMeasureUnit(d: MenuDraft, v: String) {
    d.measureUnit = v
}

/** qaimə kodu: yalnız rəqəm, ≤10. */
private fun setQaimeCode(d: MenuDraft, v: String) {
    d.qaimeCode = v.filter { it.isDigit() }.take(10)
}

/** Seriya tələb bayrağı. */
private fun setSerialReq(d: MenuDraft, v: Boolean) {
    d.serialReq = v
}

/** Zəmanət (ay): yalnız rəqəm, ≤3. */
private fun setWarrantyM(d: MenuDraft, v: String) {
    d.warrantyM = v.filter { it.isDigit() }.take(3)
}

/** Səviyyə qiyməti: rəqəm, nöqtə və vergül (vergül nöqtəyə çevrilir), ≤10, key=lv.k. */
private fun setLevelPrice(d: MenuDraft, lv: ShopLevel, v: String) {
    // Commas become dots before the cut to ten characters. Several dots can still pass through.
    d.levelPrices[lv.k] = v.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.').take(10)
}

/** Ölçü adı (açar üzrə, ≤30). */
private fun setSizeName(z: SizeDraft, l: String, v: String) {
    z.names[l] = v.take(30)
}

/** Ölçü qiyməti (yoxlamasız). */
private fun setSizePrice(z: SizeDraft, v: String) {
    z.price = v
}

/** Ölçü əmsalı (yoxlamasız). */
private fun setSizeFactor(z: SizeDraft, v: String) {
    z.factor = v
}

/** Öz texnoloji kartı işarəsi; açılanda siyahı boşdursa boş ingredient sətri əlavə edilir. */
private fun setOwnTc(z: SizeDraft, v: Boolean) {
    z.ownTc = v
    // A row is seeded only when the list is empty, so switching the flag back on keeps earlier
    // rows.
    if (v && z.tc.isEmpty()) z.tc.add(SizeTcDraft())
}

/** Ingredient seçimi. */
private fun setIngId(l: SizeTcDraft, v: Int) {
    l.ingId = v
}

/** Miqdar (yoxlamasız). */
private fun setQty(l: SizeTcDraft, v: String) {
    l.qty = v
}

// ── Foto kadrlama ──────────
private const val RENDER = 800 // render kvadratı

/** Sürüşməni [vp - w, 0] və [vp - h, 0] aralığında saxlayır ki, şəkil kadrı örtsün. */
private fun clamp(sw: Float, sh: Float, vp: Float, o: Offset, w: Float = sw, h: Float = sh): Offset =
    Offset(o.x.coerceIn(min(0f, vp - w), 0f), o.y.coerceIn(min(0f, vp - h), 0f))

/** Kadrı ağ fonlu RENDER×RENDER PNG-yə çəkir; xəta olsa null. */
private fun renderCrop(
    vp: Float, src: org.jetbrains.skia.Image, sw: Float, sh: Float,
    offset: MutableState<Offset>,
): Pair<ByteArray, ImageBitmap>? = runCatching {
    val out = RENDER
    // Maps viewport coordinates onto the output square. With vp = 400, k = 2, so an offset of
    // (-50, -30) and a 600×500 image draw at (-100, -60) sized 1200×1000.
    val k = out / vp // viewport→render miqyası
    val surf = org.jetbrains.skia.Surface.makeRasterN32Premul(out, out)
    // Any area the image leaves uncovered comes out white rather than transparent in the PNG.
    surf.canvas.clear(org.jetbrains.skia.Color.WHITE)
    val dst = offset.value
    surf.canvas.drawImageRect(
        src,
        org.jetbrains.skia.Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
        org.jetbrains.skia.Rect.makeXYWH(dst.x * k, dst.y * k, sw * k, sh * k),
        org.jetbrains.skia.SamplingMode.LINEAR, null, true,
    )
    val composed = surf.makeImageSnapshot()
    // Gives null when encoding returns no data. Any exception thrown above also becomes null
    // through getOrNull.
    composed.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)?.bytes?.to(composed.toComposeImageBitmap())
}.getOrNull()
