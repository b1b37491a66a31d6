package az.noqta.desktop.sections

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.access.accessRoutes
import az.noqta.desktop.sections.apps.appsRoutes
import az.noqta.desktop.sections.finance.financeRoutes
import az.noqta.desktop.sections.marketing.marketingRoutes
import az.noqta.desktop.sections.menu.menuRoutes
import az.noqta.desktop.sections.pos.posRoutes
import az.noqta.desktop.sections.settings.settingsRoutes
import az.noqta.desktop.sections.stats.statsRoutes
import az.noqta.desktop.sections.stock.stockRoutes
import az.noqta.desktop.shop.shopRoutes

/**
 * Central route registry: every module's route map merged into one, keyed by section.
 * Built lazily on first access; on a duplicate key the later map wins.
 */
object Routes {
    /**
     * Merge order matters because `+` lets the right map replace an earlier key, so shopRoutes
     * overrides any section name that another module also registers.
     */
    val all: Map<String, @Composable (Ctx) -> Unit> by lazy {
        // Lazy, so no module's route map is read until a section is first looked up.
        posRoutes + statsRoutes + financeRoutes + menuRoutes + stockRoutes +
            marketingRoutes + accessRoutes + settingsRoutes + appsRoutes + shopRoutes
    }
}
