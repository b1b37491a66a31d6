package az.noqta.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject

/**
 * Holds the Plan state for the desktop client.
 *
 * Two things live here: [info] (what the caller's current license covers) and
 * [prompt] (a pending "this needs a higher plan" notice the UI should surface).
 */
object PlanStore {

    var info: PlanInfo by mutableStateOf(PlanInfo.NONE)
        private set

    /** Non-null when a gated action was blocked and the UI should prompt for upgrade. */
    var prompt: PlanPrompt? by mutableStateOf(null)
        private set

    /** Bumped by [openPlan] so the UI can switch to the Plan page. */
    var openPlanTick: Int by mutableStateOf(0)
        private set

    /**
     * Message of the last `plan_required` reported through [onRequired]. Lets
     * [swallowToast] drop a toast that repeats the same refusal shortly after.
     */
    @Volatile private var lastMessage: String? = null
    @Volatile private var lastAt: Long = 0

    /**
     * Token the cached [info] was produced for — `null` when nothing has been
     * loaded. [refresh] resets [info] when [Api.token] no longer matches it.
     */
    private var loadedFor: String? = null

    /** When [refresh] last ran. */
    @Volatile
    var refreshedAt: Long = 0
        private set

    /** Bumps each time the window regains focus, so screens can re-fetch. */
    var focusTick: Int by mutableStateOf(0)
        private set

    /** Called when the window gains focus — see [focusTick]. */
    fun onWindowFocus() { focusTick++ }

    fun set(i: PlanInfo) {
        info = i
    }

    /** Pull fresh plan info from the server. */
    suspend fun refresh(): ApiResult {
        // A new token drops the stale plan before the fetch.
        val owner = Api.token
        // Comparing against the token before fetching keeps one account's plan from showing while
        // another account's request is still in flight.
        if (owner != loadedFor) {
            info = PlanInfo.NONE
            loadedFor = owner
        }
        // Set before the call, so it marks when a refresh started, even if the request then fails.
        refreshedAt = System.currentTimeMillis()
        val result = Api.get("panel/plan-info")
        // A result is applied only if the token didn't change while the request
        // was in flight.
        if (result is ApiResult.Ok && Api.token == owner) info = PlanInfo.parse(result.result)
        return result
    }

    /** Forget everything, so the next load starts from the default. */
    fun clear() {
        info = PlanInfo.NONE
        // Resetting the owner makes the next [refresh] treat any token, including the same one, as
        // new.
        loadedFor = null
        prompt = null
    }

    /**
     * Shows the upgrade prompt for the feature [need]. The title is [label] when
     * it isn't blank, otherwise the plan's locked title or the default one.
     */
    fun showLocked(need: String, label: String?) {
        prompt = PlanPrompt(
            title = label?.ifBlank { null } ?: info.lockedTitle.ifBlank { wt("plan_locked_title") },
            message = info.lockedText(need),
            feature = need,
        )
    }

    /** A gated action was blocked — remember the message, then prompt unless one is already shown. */
    fun onRequired(need: String, message: String) {
        // Recorded even when a prompt is already open, so [swallowToast] still suppresses the
        // matching toast.
        lastMessage = message
        lastAt = System.currentTimeMillis()
        val msg = message.ifBlank { info.lockedText(need) }
        val title = info.lockedTitle.ifBlank { wt("plan_locked_title") }
        // An open prompt is never replaced, so the first refusal's text stays until [dismiss] or
        // [openPlan].
        if (prompt == null) {
            prompt = PlanPrompt(
                title   = title,
                message = msg,
                feature = need.ifBlank { null },
            )
        }
    }

    /**
     * True when [text] is the same message [onRequired] received within the
     * last 5 seconds, so the caller can skip showing it as a second toast.
     */
    fun swallowToast(text: String): Boolean {
        val last = lastMessage ?: return false
        return text.trim() == last.trim() && System.currentTimeMillis() - lastAt < 5_000
    }

    fun dismiss() {
        prompt = null
    }

    /** Closes the prompt and asks the UI to switch to the Plan page. */
    fun openPlan() {
        prompt = null
        openPlanTick++
    }

    /**
     * Inspect a JSON response for a `plan_required` failure. Returns `true` when
     * the response carried one (and the prompt was raised) so callers can short-circuit.
     */
    fun check(o: JsonObject): Boolean {
        // Any response whose status isn't "success" is inspected, including one with no status at
        // all.
        if (s(o, "status") == "success") return false
        if (!present(o, "plan_required")) return false
        // Blank fields are handled downstream: an empty message falls back to the plan's locked
        // text.
        onRequired(s(o, "plan_required"), s(o, "message"))
        return true
    }
}
