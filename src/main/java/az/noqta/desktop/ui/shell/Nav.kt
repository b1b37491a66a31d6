/*
 * Builds the sidebar navigation as plain data for one session and tariff. rawGroups assembles the
 * full list of groups, and their order of addition is the order shown. Some Settings entries are
 * already chosen here by owner status, an active plan and uid. groups then runs every group
 * through a fixed pipeline: the shop-mode filter, then stock-permission gating, then plan-based
 * reordering, and finally it drops groups left empty. Each call rebuilds everything from the given
 * Session and PlanInfo, and the object keeps no state beyond its constants.
 */
package az.noqta.desktop.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.EventSeat
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.ImportExport
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Loyalty
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.TableRestaurant
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.shop.wholesaleTitle

/**
 * Sidebar nav definition. Declared data-first so the sidebar
 * can render it generically.
 */
internal object Nav {

    /**
     * Shorthand used for nearly every entry, with the label taken from wt(key). The scan and tech
     * entries instead build NavItem directly with tr, so they do not pass through this helper.
     */
    private fun item(id: String, key: String, icon: ImageVector) = NavItem(id, wt(key), icon)

    /**
     * Groups for this session. Stock items are gated by [StockPerms]; a group
     * left without items is hidden.
     */
    fun groups(s: Session, plan: PlanInfo = PlanInfo.NONE): List<NavGroup> =
        rawGroups(s, plan)
            // режим «Магазин» — своя узкая зона: скрываем ресторанные позиции
            .map { g -> g.copy(items = shopFilter(s, g.id, g.items)) }
            // пункты склада — по правам ([StockPerms]); пункты, закрытые текущим тарифом,
            // — ниже открытых (см. PlanInfo.openFirst).
            .map { g -> g.copy(items = PlanInfo.openFirst(g.items.filter { StockPerms.section(s, it.id) }) { plan.needFor(it.id) != null }) }
            .filter { it.items.isNotEmpty() }

    /** id пункта «Сканер лояльности». */
    const val SCAN_ID = "loyalty-scan"

    /**
     * Сканер лояльности — отдельный пункт для loyalty-only тарифа;
     * при другом тарифе — null.
     */
    fun scanItem(plan: PlanInfo): NavItem? = if (plan.loyaltyOnly) NavItem(SCAN_ID, tr("desk_lo_nav"), Icons.Outlined.QrCodeScanner) else null

    /**
     * id пункта главы «POS» — кабинет «Магазин», ставится сразу за «Новый заказ».
     */
    const val SHOP_ID = "shop"

    /**
     * Пункты ресторанного нав, которые режим «Магазин» не показывает.
     */
    val SHOP_HIDDEN = setOf(
        "reservations", "banquets",                 // бронирования / банкеты
        "guest", "kitchen", "hall", "tips",         // посещения / кухня / зал / чаевые
        "kitchenrep", "foodcost", "modifiers", "bizlunch", // отчёт кухни / фудкост / модификаторы / бизнес-ланч
        "staffmeals", "hallmap",                     // питание персонала / карта зала
        "ai-waiter",                                 // ИИ-официант
    )

    /**
     * Права на пункты склада: «Остатки» видны при любом из складских прав,
     * движения и отчёт — по своему праву; прочие пункты не гейтятся.
     */
    object StockPerms {
        // Keyed on the item id, not the group id. The stock group also has the id "stock", but
        // only its item of that id is gated here. For example, a session holding only
        // stock_invoices keeps "stock" but loses "stockmoves" and "stockrep". Every id not listed
        // falls to true, so the shop item and all other groups pass unchanged.
        fun section(s: Session, id: String): Boolean = when (id) {
            "stock" -> listOf("stock_left", "stock_invoice_photo", "stock_invoices").any { s.can(it) }
            "stockmoves" -> s.can("stock_moves")
            "stockrep" -> s.can("stock_report")
            else -> true
        }
    }

    /**
     * Режим «Магазин»: прячем пункты из [SHOP_HIDDEN], а в главе «pos» ставим
     * пункт [SHOP_ID] сразу за «Новым заказом».
     */
    private fun shopFilter(s: Session, group: String, items: List<NavItem>): List<NavItem> {
        // Outside shop mode the list is returned as given, so SHOP_ID can only appear in the pos
        // group of a shop session.
        if (!s.isShop) return items
        // The filter yields a new list, and copying it into a mutable one lets the shop entry be
        // inserted without touching the caller's list.
        val out = items.filter { it.id !in SHOP_HIDDEN }.toMutableList()
        // Only the pos group gains the extra entry. Every other group can only lose ids found in
        // SHOP_HIDDEN.
        if (group == "pos") {
            // кабинет «Магазин» — сразу за «Новым заказом» (или первым, если его нет)
            val i = out.indexOfFirst { it.id == "new-order" }
            // Worked case: pos filters down to orders, new-order, cashshift and delivery, because
            // new-order is not in SHOP_HIDDEN. indexOfFirst then gives 1, so the shop entry lands
            // at index 2, right after new-order. If the "new-order" id were renamed, indexOfFirst
            // would return -1 and the entry would go to index 0.
            out.add(i + 1, NavItem(SHOP_ID, wholesaleTitle(), Icons.Outlined.Business))
        }
        // Shop mode runs before StockPerms in groups, so the inserted entry also passes through
        // permission gating and plan ordering, where its id falls to the permissive branch.
        return out
    }

    /** Полный нав до фильтров: 9 глав. */
    private fun rawGroups(s: Session, plan: PlanInfo): List<NavGroup> {
        // The order of the g.add calls below sets the sidebar order: pos, stats, finance, menu,
        // stock, marketing, access, settings, apps.
        val g = mutableListOf<NavGroup>()

        // Five of these ids (reservations, banquets, guest, kitchen, hall) are in SHOP_HIDDEN.
        // "new-order" serves as the anchor for the shop entry, so its id must stay in step with
        // shopFilter.
        g.add(
            NavGroup(
                "pos", wt("nav_grp_pos"), Icons.Outlined.PointOfSale,
                listOf(
                    item("orders", "nav_pos_orders", Icons.AutoMirrored.Outlined.ReceiptLong),
                    item("new-order", "branch_new_order_btn", Icons.Outlined.AddBox),
                    item("cashshift", "nav_cashshift", Icons.Outlined.Payments),
                    item("delivery", "nav_delivery", Icons.Outlined.DeliveryDining),
                    item("reservations", "branch_reservations_btn", Icons.Outlined.EventSeat),
                    item("banquets", "bq_list_title", Icons.Outlined.Celebration),
                    item("guest", "guest_log_visit_btn", Icons.Outlined.PersonAddAlt),
                    item("kitchen", "nav_kds", Icons.Outlined.SoupKitchen),
                    item("hall", "nav_hall", Icons.Outlined.TableRestaurant),
                ),
            ),
        )
        // In shop mode, tips, kitchenrep and foodcost disappear from this group. The other ten
        // entries pass both filters.
        g.add(
            NavGroup(
                "stats", wt("nav_grp_stats"), Icons.Outlined.BarChart,
                listOf(
                    item("overview", "nav_stats_summary", Icons.Outlined.Dashboard),
                    item("analytics", "nav_stats_sales", Icons.AutoMirrored.Outlined.ShowChart),
                    item("orders-all", "nav_stats_receipts", Icons.Outlined.Receipt),
                    item("cancels", "nav_cancels", Icons.Outlined.DeleteSweep),
                    item("tips", "nav_tips", Icons.Outlined.ThumbUp),
                    item("kitchenrep", "nav_kitchen_report", Icons.Outlined.Timer),
                    item("abcxyz", "nav_abcxyz", Icons.Outlined.GridView),
                    item("staffkpi", "nav_staff_kpi", Icons.Outlined.MilitaryTech),
                    item("salesrep", "nav_sales_rep", Icons.Outlined.PieChart),
                    item("foodcost", "nav_foodcost", Icons.Outlined.Percent),
                    item("guestrep", "nav_guest_rep", Icons.Outlined.Groups),
                    item("discounts", "nav_discounts_report", Icons.Outlined.Sell),
                    item("reviews", "reviews_nav_link", Icons.Outlined.StarOutline),
                ),
            ),
        )
        // No id here appears in SHOP_HIDDEN or StockPerms, so this group reaches the sidebar
        // whole, with only plan ordering applied.
        g.add(
            NavGroup(
                "finance", wt("nav_grp_finance"), Icons.Outlined.AccountBalanceWallet,
                listOf(
                    item("pnl", "nav_fin_pnl", Icons.AutoMirrored.Outlined.TrendingUp),
                    item("finops", "nav_fin_ops", Icons.Outlined.SwapHoriz),
                    item("acc1c", "nav_fin_acc1c", Icons.Outlined.Upload),
                    item("shifts", "nav_fin_timesheet", Icons.Outlined.Schedule),
                    item("payroll", "nav_payroll", Icons.Outlined.RequestQuote),
                    item("payment", "nav_online_payment", Icons.Outlined.CreditCard),
                    item("fiscal", "nav_fiscal", Icons.Outlined.Description),
                ),
            ),
        )
        // The item id "menu" equals its group id. Filtering works on item ids only, so the two do
        // not clash. In shop mode, modifiers and bizlunch are removed.
        g.add(
            NavGroup(
                "menu", wt("nav_grp_menu"), Icons.Outlined.MenuBook,
                listOf(
                    item("menu", "nav_menu_products", Icons.Outlined.Restaurant),
                    item("categories", "nav_menu_cats", Icons.Outlined.Folder),
                    item("warehouse", "nav_menu_ingredients", Icons.Outlined.Eco),
                    item("modifiers", "nav_menu_modifiers", Icons.Outlined.Tune),
                    item("combo", "branch_combo_btn", Icons.Outlined.Layers),
                    item("bizlunch", "nav_menu_bizlunch", Icons.Outlined.LunchDining),
                ),
            ),
        )
        // Only the first three entries are gated by StockPerms. purchase-orders, transfers,
        // stockcount and suppliers always pass, so permissions alone never empty this group.
        // suppliers reuses the Business icon that the shop entry also takes.
        g.add(
            NavGroup(
                "stock", wt("nav_grp_stock"), Icons.Outlined.Inventory2,
                listOf(
                    item("stock", "nav_stock_left", Icons.Outlined.Inventory),
                    item("stockmoves", "nav_stock_moves", Icons.Outlined.ImportExport),
                    item("stockrep", "nav_stock_rep", Icons.Outlined.ManageSearch),
                    item("purchase-orders", "nav_stock_supplies", Icons.Outlined.LocalShipping),
                    item("transfers", "nav_stock_transfers", Icons.Outlined.SyncAlt),
                    item("stockcount", "nav_stock_count", Icons.Outlined.Checklist),
                    item("suppliers", "nav_stock_suppliers", Icons.Outlined.Business),
                ),
            ),
        )
        // Nothing here is filtered by shop mode or stock permissions.
        g.add(
            NavGroup(
                "marketing", wt("nav_grp_marketing"), Icons.Outlined.Campaign,
                listOf(
                    item("clients", "nav_mkt_clients", Icons.Outlined.People),
                    item("loyalty", "nav_mkt_loyalty", Icons.Outlined.Loyalty),
                    item("promo", "nav_mkt_promos", Icons.Outlined.LocalFireDepartment),
                    item("promocodes", "nav_promocodes", Icons.Outlined.ConfirmationNumber),
                    item("giftcards", "nav_giftcards", Icons.Outlined.CardGiftcard),
                    item("accounts", "nav_accounts", Icons.Outlined.AccountBox),
                    item("mailings", "nav_mailings", Icons.Outlined.Mail),
                    item("autodisc", "nav_autodisc", Icons.Outlined.AutoAwesome),
                ),
            ),
        )
        // staffmeals is the only entry here dropped in shop mode.
        g.add(
            NavGroup(
                "access", wt("nav_grp_access"), Icons.Outlined.Shield,
                listOf(
                    item("staff", "nav_access_staff", Icons.Outlined.Badge),
                    item("staffmeals", "nav_staffmeals", Icons.Outlined.Coffee),
                    item("roles", "nav_access_roles", Icons.Outlined.Key),
                    item("auditlog", "nav_audit", Icons.Outlined.History),
                    item("branches", "nav_access_venues", Icons.Outlined.Storefront),
                    item("login", "nav_access_venue_login", Icons.Outlined.Login),
                ),
            ),
        )
        // Settings is built step by step because its contents depend on the session and plan. For
        // a non-owner it holds seven entries: venue, hallmap, ordertypes, receipts, twofa,
        // syncjournal and tech.
        val set = mutableListOf<NavItem>()
        // тариф — владельцу при активной подписке, первой строкой Настроек
        if (s.isOwner && plan.active) set.add(item("plan", "nav_plan", Icons.Outlined.WorkspacePremium))
        // These four are added for every session. hallmap is later removed in shop mode through
        // SHOP_HIDDEN.
        set.addAll(
            listOf(
                item("venue", "nav_set_venue", Icons.Outlined.Info),
                item("hallmap", "nav_set_hallmap", Icons.Outlined.Map),
                item("ordertypes", "nav_ordertypes", Icons.Outlined.ShoppingBag),
                item("receipts", "nav_receipts", Icons.Outlined.Print),
            ),
        )
        // Owner-only entries placed right after receipts. They appear even when the plan is
        // inactive, unlike "plan".
        if (s.isOwner) set.addAll(listOf(item("owneralerts", "nav_owner_alerts", Icons.Outlined.NotificationsActive), item("region", "nav_region", Icons.Outlined.Public)))
        // 2FA и журнал синхронизации — всем; терминалы — владельцу;
        // мониторинг — только владельцу с uid=1
        set.add(item("twofa", "nav_twofa", Icons.Outlined.Lock))
        // The owner-only entry sits between twofa and syncjournal. A non-owner therefore sees
        // twofa directly followed by syncjournal.
        if (s.isOwner) set.add(item("terminals", "nav_terminals", Icons.Outlined.DesktopWindows))
        set.add(item("syncjournal", "nav_sync_journal", Icons.Outlined.Sync))
        // Both conditions must hold, so a non-owner session with uid 1 gets nothing. For an owner
        // with an active plan and uid 1, Settings comes to twelve entries: plan, venue, hallmap,
        // ordertypes, receipts, owneralerts, region, twofa, terminals, syncjournal, monitoring and
        // tech.
        if (s.isOwner && s.uid == 1) set.add(item("monitoring", "nav_monitoring", Icons.Outlined.MonitorHeart))
        // Always the last Settings entry. Its label comes from tr("tech_title") rather than
        // through the item helper.
        set.add(NavItem("tech", tr("tech_title"), Icons.Outlined.Build))
        // The mutable list is handed over as the group's items. groups later replaces it through
        // copy with filtered lists and never mutates it.
        g.add(NavGroup("settings", wt("nav_grp_settings"), Icons.Outlined.Settings, set))

        // «Приложения»: поддомен с QR, ассистент и ИИ-официант
        g.add(NavGroup("apps", wt("nav_grp_apps"), Icons.Outlined.Apps, listOf(item("subdomain", "subdomain_heading", Icons.Outlined.QrCode2), item("assistant", "nav_assistant", Icons.Outlined.AutoAwesome), item("ai-waiter", "ai_waiter_nav_link", Icons.Outlined.Forum))))

        // The list is rebuilt on every call, so changes to the session or plan show up the next
        // time groups runs. This list still includes entries that groups will filter out.
        return g
    }

}
