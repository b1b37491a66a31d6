/*
 * Renders the promotions list from a JSON payload. It shows an empty state with a fire icon when
 * the payload holds no objects, and otherwise a scrollable grid of promo cards. Edit and delete on
 * a card only put that promo into the shared editing or deleting state, for the caller to act on.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class PromoScreenPromoScreenClosure3x1(
    private val editing: MutableState<JsonObject?>,
    private val deleting: MutableState<JsonObject?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {

    @Composable
    override operator fun invoke(json: JsonElement) {
        val list = objs(json)
        // An empty list takes the empty-state branch, so no grid or scroll container is built.
        if (list.isEmpty()) {
            MktEmpty(wt("promo_none_yet"), Icons.Outlined.LocalFireDepartment)
        } else {
            DScroll {
                MktGrid(list, 420.dp) { p ->
                    val onEditLambda = remember(p) {
                        {
                            editing.value = p
                        }
                    }
                    // Both callbacks are remembered with p as the key. A card keeps the same
                    // lambda instances across recompositions until its promo object changes.
                    val onDeleteLambda = remember(p) {
                        {
                            deleting.value = p
                        }
                    }
                    PromoItem(p, onEditLambda, onDeleteLambda)
                }
            }
        }
    }
}
