/*
 * Lists the three states a ChatMsg can carry; NORMAL is its default.
 */
package az.noqta.desktop.staff.ui.assistant

enum class Kind { NORMAL, PENDING, ERROR }
