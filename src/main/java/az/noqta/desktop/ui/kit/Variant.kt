package az.noqta.desktop.ui.kit

/** A button or banner look, as the screens with this vocabulary name it. */
enum class Variant { DANGER, GHOST, Outline, Success }
