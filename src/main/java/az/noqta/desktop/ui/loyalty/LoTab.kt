package az.noqta.desktop.ui.loyalty

/** The two tabs of the loyalty page. */
enum class LoTab { Stamps, Redeem }
