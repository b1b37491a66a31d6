package az.noqta.desktop.ui.kit

/** Where a table column sets its text. */
enum class Align { Start, End }
