package az.noqta.desktop.staff.hub

/**
 * Paths the hub serves: what it executes locally vs. forwards to the POS
 * backend. Anything not listed here is not sent to the hub.
 */
internal object HubRoutes {

    /** HTTP port the hub listens on. */
    const val PORT = 8765

    /** Core order flow the hub handles itself. */
    val OWN: Set<String> = setOf(
        "panel/order-list", "panel/order-get", "panel/order-create-manual",
        "panel/order-add-items", "panel/order-update-item-qty", "panel/order-rush-toggle",
        "panel/order-take", "panel/order-item-toggle-done", "panel/order-status-update",
        "panel/order-payment-update", "panel/order-phone-update", "panel/order-delete",
        "panel/order-fire-course", "panel/order-line-course",
    )

    /** Reference data served from the hub's cache. */
    val CACHED: Set<String> = setOf(
        "panel/menu-list", "panel/category-list", "panel/table-list", "panel/employee-list",
        "panel/modgroup-list", "panel/bizlunch-list", "panel/combo-list",
        "panel/ordertype-config-get",
    )

    /** Calls the hub relays to the backend (payments, fiscal, delivery,
     *  loyalty and the like). */
    val FORWARD: Set<String> = setOf(
        "panel/fiscal-start", "panel/fiscal-order-status", "panel/order-pay-link",
        "panel/order-pay-check", "panel/order-online-refund", "panel/order-discount",
        "panel/order-line-price", "panel/order-service-fee", "panel/order-transfer",
        "panel/order-pay-part", "panel/order-pay-parts-cancel", "panel/order-delivery-zone",
        "panel/delivery-status", "panel/courier-my", "panel/giftcard-check", "panel/staff-meal-info",
        "panel/staff-meal-close", "panel/guest-pay-info", "panel/guest-search", "panel/guest-card",
        "panel/guest-quick-add", "panel/hall-info", "panel/order-waiter", "panel/order-bill-request",
        "panel/order-guests", "panel/order-line-seat", "panel/receipt-data", "panel/receipt-link",
        "panel/order-void", "panel/order-archive", "panel/menugroup-list",
        "panel/order-shift-closed", "panel/order-reward-redeem", "panel/order-card-discount",
        "panel/loyalty-guest-lookup", "panel/invoice-docs", "panel/invoice-docone",
        "panel/invoice-docpay", "panel/debt-guests", "panel/debt-guest-add", "panel/order-debt-set",
    )

    /** Guest lookup by serial, which the hub forwards. */
    val LOOKUP: Set<String> = setOf("panel/guest-lookup-by-serial")

    /** Every path the interceptor rewrites to the hub. */
    val ALL: Set<String> = OWN + CACHED + FORWARD + LOOKUP
}
