/*
 * Holds an optional date-time, a free-text note and a kitchen flag.
 */
package az.noqta.desktop.sections.pos

import java.time.LocalDateTime

data class BanquetForm(val at: LocalDateTime?, val note: String, val kitchen: Boolean)
