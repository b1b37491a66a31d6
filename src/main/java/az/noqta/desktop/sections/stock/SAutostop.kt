/*
 * Holds an enabled flag and stopped entries, each an Int with two Strings.
 */
package az.noqta.desktop.sections.stock

data class SAutostop(val enabled: Boolean, val stopped: List<Triple<Int, String, String>>)
