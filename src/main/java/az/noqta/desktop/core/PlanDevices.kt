/*
 * Pairs an integer limit with a list of PlanDevice entries; the list's size is not checked against
 * the limit.
 */
package az.noqta.desktop.core

data class PlanDevices(val limit: Int, val list: List<PlanDevice>)
