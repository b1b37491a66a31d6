package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Settings route key → the composer that renders it.
 */
val settingsRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "plan" to { c -> PlanBody(c) },
    "venue" to { c -> VenueBody(c) },
    "hallmap" to { c -> HallMapBody(c) },
    "ordertypes" to { c -> OrderTypesBody(c) },
    "receipts" to { c -> ReceiptsBody(c) },
    "owneralerts" to { c -> OwnerAlertsBody(c) },
    "region" to { c -> RegionBody(c) },
    "twofa" to { c -> TwoFaBody(c) },
    "terminals" to { c -> TerminalsBody(c) },
    "syncjournal" to { c -> SyncJournalBody(c) },
    "monitoring" to { c -> MonitoringBody(c) },
    "tech" to { c -> TechBody(c) },
)
