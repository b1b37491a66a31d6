/*
 * Builds the receipt-template page, with a live preview and an HTML renderer for that preview.
 * ReceiptsScreen loads every kind in RC_KINDS into the map all and edits the shown kind through
 * cfg. Switching kind stores the draft in all first, so unsaved edits survive the switch. A keyed
 * effect posts cfg for a preview a short moment after changes stop. parseReceiptHtml turns the
 * returned HTML into an HNode tree, and ReceiptPaper and ReceiptBlock draw that tree as a paper
 * slip.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.openFileDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The receipt kinds a branch keeps a template for. */
internal val RC_KINDS = listOf("receipt", "precheck")

/**
 * Receipt templates: per kind (receipt, pre-check) the logo, header and footer, the lines shown,
 * QR and paper width, with the server's preview beside them. Loaded from
 * `panel/receipt-template-get`, saved per kind with `panel/receipt-template-save`.
 */
@Composable
fun ReceiptsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val logoUrl = remember { mutableStateOf("") }
    val logoBusy = remember { mutableStateOf(false) }
    val cfg = remember { mutableStateOf(RcEdit()) }
    // The kind being edited; it only takes values from RC_KINDS.
    val kind = remember { mutableStateOf("receipt") }
    val busy = remember { mutableStateOf(false) }
    // A draft per kind, so switching between receipt and pre-check keeps edits that were not
    // saved.
    val all = remember { mutableStateOf<Map<String, RcEdit>>(emptyMap()) }
    // Holds the last preview failure; a failure does not clear previewHtml, so the last good
    // preview stays visible.
    val previewError = remember { mutableStateOf<String?>(null) }
    val previewHtml = remember { mutableStateOf<String?>(null) }
    var state by remember { mutableStateOf<Loadable<Boolean>>(Loadable.Loading) }
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(tick) {
        state = Loadable.Loading
        state = when (val r = Api.get("panel/receipt-template-get", mapOf("branch_id" to ctx.branchId))) {
            is ApiResult.Err -> Loadable.Failed(r.message)
            is ApiResult.Ok -> {
                val o = obj(r.result)
                all.value = RC_KINDS.associateWith { RcEdit.from(o.o(it)) }
                logoUrl.value = o.s("logo_url")
                // getValue finds the key because all holds every entry of RC_KINDS and kind only
                // takes values from that list.
                cfg.value = all.value.getValue(kind.value)
                Loadable.Loaded(true)
            }
        }
    }
    // The preview follows every edit, a moment after typing stops.
    val loaded = state is Loadable.Loaded
    // Any change to a key cancels the running effect during its delay and starts a new one, so
    // rapid edits lead to one request 250 ms after the last of them. logoUrl is a key so that a
    // logo change redraws the preview even though it is not part of the request.
    LaunchedEffect(cfg.value, kind.value, loaded, logoUrl.value) {
        // No preview request is made until the templates have loaded.
        if (!loaded) return@LaunchedEffect
        delay(250)
        when (val r = Api.post("panel/receipt-preview", mapOf("branch_id" to ctx.branchId, "kind" to kind.value, "cfg" to cfg.value.json()))) {
            is ApiResult.Ok -> { previewHtml.value = obj(r.result).s("html"); previewError.value = null }
            is ApiResult.Err -> previewError.value = r.message
        }
    }

    DPage(wt("nav_receipts"), wt("rc_lead"), {
        SetSegmented(RC_KINDS.map { it to wt("rc_kind_$it") }, kind.value) { k ->
            all.value = all.value + (kind.value to cfg.value)
            kind.value = k
            // A kind with no stored draft starts from the default RcEdit.
            cfg.value = all.value[k] ?: RcEdit()
        }
    }) {
        DLoad(state, { tick++ }) {
            ReceiptsPreviewContent(scope, ctx, logoUrl, logoBusy, cfg, kind, busy, all, previewError, previewHtml)(it)
        }
    }
}

/** The settings column of the receipts page. */
@Composable
internal fun ColumnScope.receiptsControls(
    scope: CoroutineScope, ctx: Ctx, logoUrl: MutableState<String>, logoBusy: MutableState<Boolean>,
    cfg: MutableState<RcEdit>, kind: MutableState<String>, busy: MutableState<Boolean>, all: MutableState<Map<String, RcEdit>>,
) = ReceiptsColumnContent(scope, ctx, logoUrl, logoBusy, cfg, kind, busy, all)(this)

/**
 * Wraps the logo card as column content so it can be placed inside a column like the other
 * sections.
 */
internal fun ReceiptsLogoContent(
    scope: CoroutineScope, ctx: Ctx, logoUrl: MutableState<String>, logoBusy: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = { with(ReceiptsLogoCard(scope, ctx, logoUrl, logoBusy)) { Content() } }

internal typealias ReceiptsConfigContent = ReceiptsReceiptsScreenClosure4x2x1x1x2

internal fun ReceiptsShowContent(cfg: MutableState<RcEdit>) = ReceiptsReceiptsScreenClosure4x2x1x1x3(cfg)

internal fun ReceiptsFormatContent(kind: MutableState<String>, cfg: MutableState<RcEdit>) = ReceiptsReceiptsScreenClosure4x2x1x1x4(kind, cfg)

/** Saves the template of the shown kind. */
internal fun saveReceipts(
    scope: CoroutineScope, kind: MutableState<String>, busy: MutableState<Boolean>, ctx: Ctx,
    cfg: MutableState<RcEdit>, all: MutableState<Map<String, RcEdit>>,
) {
    // Kind and draft are captured before launching, so switching kind during the save still stores
    // the result under the kind that was sent.
    val k = kind.value
    val c = cfg.value
    busy.value = true
    scope.launch {
        val r = Api.post("panel/receipt-template-save", mapOf("branch_id" to ctx.branchId, "kind" to k, "cfg" to c.json()))
        busy.value = false
        when (r) {
            is ApiResult.Ok -> { all.value = all.value + (k to c); Toast.show(wt("oa_saved")) }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

/** Picks an image and uploads it as the receipts' logo. */
internal fun uploadLogo(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Ctx, logoUrl: MutableState<String>) {
    // Closing the dialog without a file returns before anything changes.
    val f = openFileDialog(wt("rc_logo"), listOf("png", "jpg", "jpeg")) ?: return
    // Only .png maps to image/png; the other allowed extensions, jpg and jpeg, are sent as
    // image/jpeg.
    val mime = if (f.extension.lowercase() == "png") "image/png" else "image/jpeg"
    busy.value = true
    scope.launch {
        // The branch id goes as text next to the file bytes, under the field name logo.
        val r = SetNet.upload("panel/receipt-logo-upload", mapOf("branch_id" to ctx.branchId.toString()), "logo", f.readBytes(), f.name, mime)
        busy.value = false
        when (r) {
            is ApiResult.Ok -> logoUrl.value = obj(r.result).s("logo_url")
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

internal fun removeLogo(scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Ctx, logoUrl: MutableState<String>) {
    // On success the emptied logoUrl also reruns the preview, since it is one of the preview's
    // keys.
    busy.value = true
    scope.launch {
        val r = Api.post("panel/receipt-logo-remove", mapOf("branch_id" to ctx.branchId))
        busy.value = false
        when (r) {
            is ApiResult.Ok -> logoUrl.value = ""
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

/** The preview HTML drawn as a paper slip of [paper] mm. */
@Composable
internal fun ReceiptPaper(html: String, paper: Int) {
    // Parsed again only when the HTML text changes.
    val root = remember(html) { parseReceiptHtml(html) }
    // A 58 mm paper draws 230 dp wide; any other width, such as 80, draws 310 dp.
    Column(Modifier.width(if (paper == 58) 230.dp else 310.dp).background(Color.White).padding(14.dp)) {
        ReceiptBlock(root, RcStyle(), paper)
    }
}

/** A block node: runs of inline children make one text, block children nest. */
@Composable
private fun ReceiptBlock(n: HNode, parent: RcStyle, paper: Int) {
    // Each node's style is derived from its parent's style, its classes and the paper width.
    val st = parent.apply(n.cls, paper)
    // An hr becomes a black divider and ends this node; any children are ignored.
    if (n.tag == "hr") { HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Color.Black); return }
    val parts = ArrayList<Any>()
    val run = StringBuilder()
    // Trims spaces but keeps newlines from br, and drops runs that are only whitespace.
    fun flush() { if (run.isNotBlank()) parts += run.toString().trim(' '); run.clear() }
    // Neighbouring inline children join into one text, and a block child closes the current run.
    // For example, children text "A", b "B", div, text "C" give the parts "AB", the div and "C".
    for (k in n.kids) if (k.inline) run.append(inlineText(k)) else { flush(); parts += k }
    flush()
    Column(Modifier.fillMaxWidth()) {
        for (p in parts) {
            if (p is HNode) ReceiptBlock(p, st, paper)
            else Text(if (st.upper) p.toString().uppercase() else p.toString(), Modifier.fillMaxWidth(), style = st.text)
        }
    }
}

/**
 * Inline content flattens to its text only; tags other than br add nothing but their children's
 * text.
 */
private fun inlineText(n: HNode): String = when {
    n.isText -> n.text.orEmpty()
    n.tag == "br" -> "\n"
    else -> n.kids.joinToString("") { inlineText(it) }
}

/**
 * These elements are never pushed on the stack, so a missing closing tag cannot swallow what
 * follows them.
 */
private val VOID_TAGS = setOf("br", "hr", "img", "meta", "link", "input")

/** Reads the receipt HTML into a tree: tags with their classes and attributes, and text leaves. */
internal fun parseReceiptHtml(html: String): HNode {
    // Root of the tree; it stays at the bottom of the stack, and every node with no open parent
    // attaches to it.
    val root = HNode("body")
    // Stack of open elements; new nodes attach to its last entry.
    val stack = ArrayDeque(listOf(root))
    var i = 0
    while (i < html.length) {
        // When no '<' remains, the rest of the input is read as text.
        val lt = html.indexOf('<', i).let { if (it < 0) html.length else it }
        if (lt > i) {
            // Entities are replaced before whitespace runs collapse to single spaces.
            val t = unescape(html.substring(i, lt)).replace(Regex("\\s+"), " ")
            if (t.isNotBlank()) stack.last().kids += HNode("#text", text = t)
        }
        if (lt >= html.length) break
        // A '<' with no closing '>' takes the tag to the end of the input.
        val gt = html.indexOf('>', lt).let { if (it < 0) html.length - 1 else it }
        // The trailing slash is dropped, so "<br/>" and "<br>" parse the same.
        val tag = html.substring(lt + 1, gt).trim().removeSuffix("/").trim()
        i = gt + 1
        // Doctype and comment tags are skipped.
        if (tag.startsWith("!")) continue
        if (tag.startsWith("/")) {
            val name = tag.drop(1).trim().lowercase()
            // Pops up to and including the nearest open element with this name, so with body, div,
            // b open, "</div>" closes both b and div. A closing tag with no open match is ignored,
            // and the root is never popped.
            if (stack.size > 1 && stack.any { it.tag == name }) while (stack.size > 1 && stack.removeLast().tag != name) Unit
            continue
        }
        val name = tag.substringBefore(' ').lowercase()
        // Only double-quoted attribute values are read; names are lower-cased.
        val attrs = Regex("([a-zA-Z-]+)\\s*=\\s*\"([^\"]*)\"").findAll(tag).associate { it.groupValues[1].lowercase() to unescape(it.groupValues[2]) }
        // The class attribute becomes a set of its space-separated names.
        val node = HNode(name, attrs["class"].orEmpty().split(' ').filter { it.isNotBlank() }.toSet(), attrs)
        stack.last().kids += node
        if (name !in VOID_TAGS) stack.addLast(node)
    }
    return root
}

/**
 * &amp; is replaced last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
 */
private fun unescape(s: String) = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
