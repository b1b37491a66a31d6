package az.noqta.desktop.core

import com.google.gson.JsonObject

/**
 * İstifadəçi sessiyası; login cavabından yığılır.
 */
data class Session(
    val token: String,
    val role: String,            // "owner" | "employee"
    val uid: Int = 0,
    val name: String = "",
    val phone: String = "",
    val branchId: Int? = null,
    val branchTitle: String = "",
    val employeeId: Int? = null,
    val position: String = "",
    // Owner üçün ayrıca seçilən aktiv filial.
    // Employee-də isə yalnız öz branch_id var.
    val selectedBranchId: Int? = null,
    val selectedBranchTitle: String = "",
    val staffRole: String = "waiter",
    val canHall: Boolean = true,
    val canCook: Boolean = true,
    val canBarista: Boolean = true,
    val managerFullAccess: Boolean = false,
    val canCourier: Boolean = false,
    val pinTerminal: Boolean = false,
    // from(..., terminal = true) ilə yaradılan terminal sessiyası.
    val isTerminal: Boolean = false,
    val plan: String? = null,
    val planFree: Boolean = false,
    // Filial əməliyyat icazələri. null → bütün əməliyyatlar açıqdır (can()).
    val perms: List<String>? = null,
    // Biznes tipi; owner üçün seçilmiş filialın tipi selectedBranchType-dadır.
    val businessType: String? = null,
    val selectedBranchType: String? = null,
    val shopKind: String? = null,
    val selectedBranchKind: String? = null,
    // Kilidlənmiş məkan sessiyası; terminalda PIN təsdiqlənmiş şəxs sessiyası.
    val locked: Boolean = false,
    val pinVerified: Boolean = false,
    // A staff member signed in by PIN or card on the venue's PIN terminal.
    val paired: Boolean = false,
) {
    /** Aktiv filial: owner üçün seçilən, employee üçün öz filialı. */
    val branch: Int? get() = if (isOwner) selectedBranchId else branchId
    /**
     * Owner with no selected branch gets an empty title, not branchTitle.
     */
    val branchName: String get() = if (isOwner) selectedBranchTitle else branchTitle

    /**
     * Any role other than "owner" or "employee" is neither, so branch falls to branchId and
     * canKitchenStatus treats it as a non-employee.
     */
    val isOwner get() = role == "owner"
    @JvmName("isOwnerFn") fun isOwner() = isOwner
    @JvmName("isShopFn") fun isShop() = isShop
    @JvmName("isClothingFn") fun isClothing() = isClothing
    @JvmName("isTerminalFn") fun isTerminal() = isTerminal
    val isEmployee get() = role == "employee"

    /** Menecer rolunda olan işçi. */
    val isManager get() = isEmployee && staffRole == "manager"

    // Ad boşdursa formatlanmış telefon göstərilir.
    val displayName: String get() = name.ifBlank { prettyPhone }

    /** Telefon "+994 (XX) XXX-XX-XX" şəklində; 9 rəqəm alınmasa olduğu kimi qalır. */
    val prettyPhone: String
        get() {
            // Digits only, then the 994 country code is dropped, so "+994 50 123 45 67" and
            // "0501234567" differ: the first gives 9 digits, the second 10 and stays raw.
            val d = phone.filter { it.isDigit() }.removePrefix("994")
            // Example: "994501234567" → d = "501234567" → "+994 (50) 123-45-67".
            return if (d.length == 9) {
                "+994 (${d.take(2)}) ${d.substring(2, 5)}-${d.substring(5, 7)}-${d.substring(7)}"
            } else {
                // Falls back to the raw string, including an empty one when no phone was sent.
                phone
            }
        }

    /** Bu əməliyyat icazəlidirmi; perms null olanda hamısı açıqdır. */
    fun can(perm: String) = perms == null || perms.contains(perm)

    /** Mətbəx statusunu dəyişə bilərmi: işçi olmayanlar, perms null olanlar
     *  və kitchen_cook/kitchen_bar icazəsi olanlar. */
    val canKitchenStatus get() = !isEmployee || perms == null
            || perms.contains("kitchen_cook") || perms.contains("kitchen_bar")

    /** Aktiv filial mağazadırmı. */
    val isShop get() = ShopMath.isShop(if (isOwner) selectedBranchType else businessType)

    /** Aktiv filial geyim mağazasıdırmı. */
    val isClothing get() = if (isOwner) {
        // Owner checks use the selected branch's type and kind, not the account's own, so clothing
        // depends on the chosen branch.
        ShopMath.isClothing(selectedBranchType, selectedBranchKind)
    } else {
        ShopMath.isClothing(businessType, shopKind)
    }

    companion object {
        /**
         * Selected branch fields are never filled here, so an owner session starts with branch
         * null until one is chosen.
         */
        fun from(o: JsonObject, token: String, terminal: Boolean = false): Session = Session(
            token = token,
            role = o.s("role").ifBlank { "employee" },
            uid = o.i("uid"),
            name = o.s("name"),
            phone = o.s("phone"),
            branchId = o.i("branch_id").takeIf { it > 0 },
            branchTitle = o.s("branch_title"),
            employeeId = o.i("employee_id").takeIf { it > 0 },
            position = o.s("position"),
            staffRole = o.s("staff_role").ifBlank { "waiter" },
            canHall = if (o.present("can_hall")) o.b("can_hall") else true,
            canCook = if (o.present("can_cook")) o.b("can_cook") else true,
            canBarista = if (o.present("can_barista")) o.b("can_barista") else true,
            managerFullAccess = o.b("manager_full_access"),
            canCourier = o.b("can_courier"),
            pinTerminal = o.b("pin_terminal"),
            isTerminal = terminal,
            plan = o.sn("plan"),
            planFree = o.b("plan_free"),
            perms = permsOf(o),
            businessType = o.sn("business_type"),
            shopKind = o.sn("shop_kind"),
        )

        /**
         * Present key yields a list even when empty, so can() then denies everything; only an
         * absent key gives null and opens all operations.
         */
        fun permsOf(o: JsonObject): List<String>? =
            if (o.present("perms")) o.a("perms").map { it.str() } else null
    }
}
