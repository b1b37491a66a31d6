/*
 * Two segment style variants, Accent and Soft, with no behaviour here.
 */
package az.noqta.desktop.ui.kit

enum class DSegStyle { Accent, Soft }
