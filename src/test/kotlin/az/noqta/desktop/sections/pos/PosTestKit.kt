/*
 * Helpers for the POS UI tests: they put menu items and orders into `stub`'s store, find nodes in
 * the Compose semantics tree, and sign the owner in. A test seeds data first with menuItem or
 * orderOf, then shows a screen and drives it through fieldAfter, switch, tile, pickType or
 * newOrderAt, and reads results back with stored. The node finders search a label's siblings under
 * its parent, then match the node they found again by its semantics id, so later actions hit that
 * exact node. ownerCtx must run before a screen is shown, because it fills the AppState session
 * and branch that the returned Ctx carries.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import az.noqta.desktop.sections.menu.field
import az.noqta.desktop.sections.menu.shown
import az.noqta.desktop.sections.menu.post
import az.noqta.desktop.sections.menu.stub
import az.noqta.desktop.core.s
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.Ctx
import kotlinx.coroutines.runBlocking

/**
 * The last six digits of System.nanoTime as text, e.g. 1234567890123 gives "890123": a short
 * suffix that changes from call to call, for names in a shared store.
 */
internal val tag get() = System.nanoTime().toString().takeLast(6)

/** A menu item of the stand-in (priced, in stock), with [extra] fields such as sizes or modifier groups. */
internal fun menuItem(title: String, price: Double, extra: Map<String, Any?> = emptyMap()) =
    stub.store.add("menu", mapOf("title_az" to title, "title_en" to title, "title_ru" to title, "price" to price, "in_stock" to 1) + extra)

/** An order of [branch] (1 unless given) with one titled line, made as another screen would; its id. */
internal fun orderOf(name: String, type: String = "dine_in", price: Double = 4.0, branch: Int = 1): String =
    post("panel/order-create-manual", mapOf("branch_id" to branch, "order_type" to type, "table" to name, "address" to "Nizami 5",
        "items" to """[{"title":"Dolma $name","price":"$price","qty":1}]""")).let { s(obj((it as ApiResult.Ok).result), "id") }

/**
 * Ids are compared as strings, so 7 and "7" match; single throws when no record or more than one
 * record has the id.
 */
internal fun stored(res: String, id: Any?) = stub.records(res).single { it["id"].toString() == id.toString() }

/** The text field that follows the label [label] (the last one shown that a field follows, i.e. in an open sheet). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.fieldAfter(label: String): SemanticsNodeInteraction {
    // Depth-first: returns this node if it accepts SetText, otherwise the first editable node
    // among its descendants, or null if the subtree has none.
    fun SemanticsNode.editable(): SemanticsNode? = if (SemanticsActions.SetText in config) this else children.firstNotNullOfOrNull { it.editable() }
    // Labels are tried from the last to the first, so the most recently drawn one (an open sheet)
    // wins; firstNotNullOf throws if no label has an editable node after it.
    val f = onAllNodesWithText(label).fetchSemanticsNodes().reversed().firstNotNullOf { l ->
        val sib = l.parent!!.children
        // Only siblings after the label are searched, e.g. siblings [A, label, B, field] drop two
        // and search B, then field; a field placed before the label is never picked.
        sib.drop(sib.indexOfFirst { it.id == l.id } + 1).firstNotNullOfOrNull { it.editable() }
    }
    // Matching by semantics id keeps the interaction on that one node, even when other nodes carry
    // the same text.
    return onNode(SemanticsMatcher("field after $label") { it.id == f.id })
}

/** The switch labelled [label]: the last toggle before the label. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.switch(label: String): SemanticsNodeInteraction {
    val l = onAllNodesWithText(label).fetchSemanticsNodes().last()
    val sib = l.parent!!.children
    // take keeps only the siblings before the label; last then picks the toggle nearest to it, and
    // throws if none of them is toggleable.
    val f = sib.take(sib.indexOfFirst { it.id == l.id }).last { SemanticsProperties.ToggleableState in it.config }
    return onNode(SemanticsMatcher("switch $label") { it.id == f.id })
}

/** Taps the catalog tile [title] once the search typed into the first field has found it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tile(title: String) {
    // Two matches means the search field showing the typed title plus the tile that was found; the
    // last match is taken as the tile. Fails after 5 seconds.
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
    onAllNodesWithText(title).onLast().performClick()
}

/**
 * Presses the order type [type] once the branch's type config is read, as it can drop or reorder the chips shown
 * before it: the menu is read after the config, so [item] is searched for and waited for first.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.pickType(type: String, item: String) {
    field(0).performTextReplacement(item)
    // The item's second match shows the menu has loaded, and the menu is read after the config, so
    // the chips are final by now.
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(item).fetchSemanticsNodes().size == 2 }
    // Chips are found by text, e.g. type "delivery" presses "order_type_delivery".
    onNodeWithText("order_type_$type").performClick()
}

/** The new-order screen with the table [table] picked and the item [item] found and tapped into the cart. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.newOrderAt(ctx: Ctx, table: String, item: String) {
    setContent { NewOrderScreen(ctx) }
    shown(table)
    // The table may lie outside the visible part of a scrolled list, so it is scrolled to before
    // the click.
    onNodeWithText(table).performScrollTo().performClick()
    field(0).performTextReplacement(item)
    tile(item)
}

/** The owner signed in with the shop branch 2 selected, as a clothing shop. */
internal fun shopCtx(): Ctx {
    // The store's branch 2 gets the same kind that selectBranch receives below; `!!` throws if the
    // store has no branch 2.
    stub.store.find("branch", 2)!!["shop_kind"] = "clothing"
    return ownerCtx(2, "Gənclik", "shop", "clothing")
}

/** The owner signed in with [branch] selected. */
internal fun ownerCtx(branch: Int, title: String = "Mərkəz", type: String? = null, kind: String? = null): Ctx = runBlocking {
    // The result is discarded; the call only makes sure `stub` is evaluated before the login
    // request.
    stub.hashCode()
    val r = Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123"))
    // `!!` makes the helper throw when the login reply holds no identity.
    AppState.set(AppState.parseIdentity(r.json)!!)
    AppState.selectBranch(branch, title, type, kind)
    // The Ctx takes the session just set, the selected branch and "pos".
    Ctx(AppState.session!!, branch, "pos")
}
