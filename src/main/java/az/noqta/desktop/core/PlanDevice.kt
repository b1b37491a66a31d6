/*
 * Immutable value holding a device's numeric id, its label and its last-seen time as text.
 */
package az.noqta.desktop.core

data class PlanDevice(val id: Int, val label: String, val lastSeen: String)
