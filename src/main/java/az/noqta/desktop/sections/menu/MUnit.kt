package az.noqta.desktop.sections.menu

/**
 * Yazma vahidi seçimi variantı. [key] — variantın açarı ("" əsas vahid,
 * g/kg/ml/l və ya p:{k} paket), [f] — əsas vahidə çevrilmə əmsalı.
 */
data class MUnit(
    val key: String, val label: String, val f: Double,
)
