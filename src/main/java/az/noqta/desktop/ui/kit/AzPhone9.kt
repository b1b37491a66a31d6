/*
 * Normalizes raw phone input to a local number of at most nine digits.
 */
package az.noqta.desktop.ui.kit

/**
 * Telefon nömrəsindən yalnız rəqəmləri götürür, baştakı `994` ölkə kodunu və ya
 * baş `0`-ı atır və ilk 9 yerli rəqəmi qaytarır.
 */
internal object AzPhone9 {
    fun of(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // The length check keeps a nine-digit number that happens to start with 994 intact.
        d = if (d.length > 9 && d.startsWith("994")) d.drop(3)
            else if (d.startsWith("0")) d.drop(1)
            else d
        return d.take(9)
    }
}
