/*
 * Posts a loyalty campaign message to the panel API inside a coroutine and reports the outcome
 * with a toast. The text sent is m, fixed when the object is built, while the message, sending and
 * panel-state holders are shared with the screen that started the send. On success the draft is
 * cleared and the loaded panel info gets a new last-sent line. On failure only the toast appears,
 * so the user's draft stays.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** Sends the loyalty campaign message and reports the outcome. */
internal class LoyaltyScreenLoyaltyScreenClosure6x1x1(
    private val m: String,
    private val sending: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val state: MutableState<Loadable<MktPanelInfo>>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope parameter is not used. The work is the single API call and the state updates that
   * follow it.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    val r = Api.post("panel/loyalty-campaign-send", mapOf("message" to m))
    // Cleared before the branch so both the Ok and the Err outcomes end the busy state.
    sending.value = false
    when (r) {
      is ApiResult.Ok -> {
        // Counts and fields are read from the result object with the i and s helpers. For example,
        // counts of 3 and 5 replace {apple} and {google} in the localized template.
        val res = obj(r.result)
        Toast.show(
            wt("loyalty_campaign_sent")
                .replace("{apple}", i(res, "apple_count").toString())
                .replace("{google}", i(res, "google_count").toString())
        )
        // Record the last-sent message and date on the panel info.
        message.value = ""
        // The last-sent line is applied only when the state currently holds loaded info. Otherwise
        // only the draft is cleared, and the state is replaced with a new Loaded copy instead of
        // being changed in place.
        state.value.loaded?.let { cur ->
          state.value =
              Loadable.Loaded(
                  cur.copy(
                      campaignLast = wt("loyalty_campaign_last_sent")
                          .replace("{message}", s(res, "message"))
                          .replace("{date}", s(res, "sent_at"))
                  )
              )
        }
      }
      is ApiResult.Err ->
          Toast.show(r.message.ifBlank { wt("loyalty_campaign_failed") })
    }
  }
}
