package az.noqta.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.application

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.OfflineCache
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.RenderMode
import az.noqta.desktop.core.obj
import az.noqta.desktop.staff.StaffApp
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.terminal.TerminalApp
import az.noqta.desktop.terminal.TerminalDevice
import az.noqta.desktop.ui.login.BranchPicker
import az.noqta.desktop.ui.login.LoginScreen
import az.noqta.desktop.ui.kit.WaiterCalls
import az.noqta.desktop.ui.loyalty.LoyaltyOnlyScreen
import az.noqta.desktop.ui.shell.Shell

import kotlinx.coroutines.runBlocking

/**
 * Startup order matters: render mode first, then cache pruning, session restore and terminal
 * pairing, all before the window opens.
 */
fun main() {
    RenderMode.apply()
    OfflineCache.prune() // bound the cache before restore
    AppState.restore() // pick up a saved session so we skip the login screen
    if (AppAudience.isTerminal()) TerminalDevice.restore() // pick up the paired-device token

    // QA-only automation (no effect unless env set): sign in from a pre-obtained
    // token, optionally bind a branch, then open instantly.
    System.getenv("NQ_QA_TOKEN")?.takeIf { it.isNotBlank() }?.let { preToken ->
        Api.setToken(preToken) // set before the identity call
        // Blocks the main thread until the identity call returns, so the first frame already sees
        // the session.
        val r = runBlocking { Api.get("mapi/me") }
        // The identity parser reads the token from the response object, so the pre-obtained token
        // is added to it here.
        val ident = AppState.parseIdentity(r.json.obj().apply { addProperty("token", preToken) })
        if (ident != null) {
            val b = System.getenv("NQ_QA_BRANCH")?.toIntOrNull()
            // Only owners get a bound branch; a missing title falls back to "Branch 7" for
            // NQ_QA_BRANCH=7.
            val sess = if (ident.isOwner && b != null)
                ident.copy(selectedBranchId = b, selectedBranchTitle = System.getenv("NQ_QA_BRANCH_TITLE") ?: "Branch $b")
            else ident
            AppState.set(sess)
        }
    }

    application {
        // While the hub runs, closing the window hides it to the tray; the tray's menu opens it again
        // or stops the hub and quits.
        val hub = HubHost.state.collectAsState()
        val windowVisible = remember { mutableStateOf(true) }
        LaunchedEffect(AppState.session?.token, ComposableSingletonsMainKtClosure1x1x1())
        LaunchedEffect(hub.value.running, ComposableSingletonsMainKtClosure1x2x1(hub, windowVisible))
        val tray = rememberTrayState()
        if (hub.value.running) Tray(
            icon = painterResource("icon-staff.png"),
            state = tray,
            tooltip = "NOQTA",
            onAction = { windowVisible.value = true },
            menu = ComposableSingletonsMainKtClosure1x4(this, windowVisible, hub),
        )
        LaunchedEffect(WaiterCalls.notifyTick, ComposableSingletonsMainKtClosure1x5x1(tray))
        val state = remember { WindowState(size = DpSize(1200.dp, 780.dp), placement = WindowPlacement.Maximized) }
        Window(
            onCloseRequest = { if (hub.value.running) windowVisible.value = false else exitApplication() },
            visible = windowVisible.value,
            title = "NOQTA",
            resizable = true,
            state = state,
        ) {
            DisposableEffect(window) {
                val listener = ComposableSingletonsMainKtLClosure1x7x1x1x1()
                window.addWindowFocusListener(listener)
                ComposableSingletonsMainKtInvokeLambdaLambdaInlinedOnDisposeClosure1x7x2x1x1(this@Window, listener)
            }
            ComposableSingletonsMainKtClosure1x7x2(state, this@application)()
        }
    }
}

@Composable
fun App() {
    val s = AppState.session
    var picking by remember { mutableStateOf(false) }

    // Once per sign-in: refresh the plan and fold it into the session.
    LaunchedEffect(s?.token) {
        if (s != null) {
            PlanStore.refresh()
            AppState.refreshIdentity()
        }
    }
    // Coming back to the app: refresh, but at most every 15s from a flurry of
    // focus events.
    val focusTick = PlanStore.focusTick
    LaunchedEffect(focusTick) {
        // The zero tick is skipped, since the sign-in effect above already refreshed. With
        // refreshedAt 10s ago nothing runs; at 16s it refreshes.
        if (PlanStore.focusTick > 0 && AppState.session != null &&
            System.currentTimeMillis() - PlanStore.refreshedAt > 15_000L
        ) {
            PlanStore.refresh()
            AppState.refreshIdentity()
        }
    }

    when {
        // Physical terminal: its own surface.
        AppAudience.isTerminal() -> TerminalApp(s)

        // Not signed in.
        s == null -> LoginScreen()

        // Chain owner with no branch bound yet (or re-picking): choose one.
        s.isOwner && (s.selectedBranchId == null || picking) ->
            BranchPicker(onBound = { picking = false })

        // Signed in, but the active plan is loyalty-only: show the loyalty surface
        // unless this is the biznes audience.
        PlanStore.info.loyaltyOnly && !AppAudience.isBiznes() ->
            LoyaltyOnlyScreen(session = s, onChangeBranch = { picking = true })

        // Signed in, standard plan, non-biznes audience: the staff product.
        !AppAudience.isBiznes() -> StaffApp(session = s, onChangeBranch = { picking = true })

        // Signed in, biznes audience: the product shell.
        else -> Shell(session = s, onChangeBranch = { picking = true })
    }
}
