/*
 * Wraps each staff screen in a composable that takes the shared Ctx and passes on only the session
 * and branch fields that screen needs; three of them run the start effect first, while Kitchen and
 * Assistant render at once.
 */
package az.noqta.desktop.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.ui.assistant.AssistantScreen
import az.noqta.desktop.staff.ui.cash.CashShiftScreen
import az.noqta.desktop.staff.ui.hall.HallScreen
import az.noqta.desktop.staff.ui.kitchen.KitchenScreen
import az.noqta.desktop.staff.ui.tech.TechMenuScreen

/**
 * Rail destinations of the staff console. Hall, cash shift and tech start the staff services
 * for the current branch before showing their screen.
 */
object StaffScreens {
    @Composable
    fun Hall(ctx: Ctx) {
        // Keyed on branchId, the effect reruns only when the branch changes, not on each
        // recomposition.
        LaunchedEffect(ctx.branchId) { StaffServices.start(ctx.branchId) }
        HallScreen(ctx.session, ctx.branchId)
    }

    @Composable
    fun Kitchen(ctx: Ctx) = KitchenScreen(ctx.branchId)

    @Composable
    fun CashShift(ctx: Ctx) {
        LaunchedEffect(ctx.branchId) { StaffServices.start(ctx.branchId) }
        CashShiftScreen(branchId = ctx.branchId, embedded = true)
    }

    @Composable
    fun Tech(ctx: Ctx) {
        LaunchedEffect(ctx.branchId) { StaffServices.start(ctx.branchId) }
        TechMenuScreen(ctx.session, ctx.branchId)
    }

    /**
     * The assistant screen receives nothing from ctx.
     */
    @Composable
    fun Assistant(ctx: Ctx) = AssistantScreen()
}
