/*
 * A fixed set of six button kinds; declaration order sets their ordinals.
 */
package az.noqta.desktop.ui.kit

enum class BtnKind { Primary, Secondary, Teal, Danger, Ghost, Green }
