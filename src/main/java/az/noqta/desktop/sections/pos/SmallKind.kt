/*
 * Names the kinds a small button can take.
 */
package az.noqta.desktop.sections.pos

enum class SmallKind { Primary, Teal, Danger, Secondary }
