/*
 * Runs a two-step sheet for taking a supplier invoice into stock. In the first step the user
 * collects up to six invoice pages from the file dialog, by drag and drop or as initial files, and
 * has them parsed. In the second step the parsed or hand-entered rows are matched to ingredients
 * and edited, along with the supplier, the header, the discount and the payment, and then sent.
 * InvoicePhotoSheet owns all state as remembered holders and hands them to top-level functions.
 * Those functions (addFiles, invoicePhotoSheetRead, invoicePhotoSheetReceive,
 * invoicePhotoSheetRetake) mutate the holders from coroutines. Whether result is null picks the
 * step, and every total is derived again from the rows on each composition.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.decimalFilter
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.openFilesDialog
import az.noqta.desktop.ui.kit.touchHScroll
import java.io.File
import java.net.URI
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonAdd
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.H
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import az.noqta.desktop.ui.kit.DSheet
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.DDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.sections.pos.jsonOf
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

/**
 * No supplier or no ingredient. The supplier id starts at this value and the ingredient picker's
 * skip option carries 0. Rows with id 0 stay out of the kept list, and a supplier id of 0 or less
 * is sent as null.
 */
private const val IP_SKIP = 0
/**
 * The ingredient picker's create option. LineRow's onPick treats it as a request to open the
 * creation form, not as an id to store.
 */
private const val IP_CREATE = -1

/**
 * Parses user-typed numbers and treats empty or unparsable text as 0.0, so sums, factors and
 * prices never fail on half-typed input; for example, "abc" gives 0.0.
 */
internal fun pn(s: String): Double = s.num() ?: 0.0

/**
 * The empty parsed line that hand-added rows are built on, so code reading r.l (its unit, check
 * and suggestion) has a value for rows that no read produced.
 */
private fun blankLine() = IpLine(0, "", null, null, null, "", "", 0, 1.0, "", null, "ok")

/**
 * Parameters: ops supplies every load, parse, create and receive call; initialFiles are prepared
 * as pages on first composition; manual opens the review at once with one empty row.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun InvoicePhotoSheet(
    branchId: Int,
    onClose: () -> Unit,
    onDone: (String) -> Unit,
    ops: InvoicePhotoOps = InvoicePhotoOps.live,
    initialFiles: List<File> = emptyList(),
    manual: Boolean = false,
) {
    // Every file prepare, read, supplier add, ingredient follow-up and receive is launched in this
    // scope, so all of them are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // Prepared pages, held to six by the photo button and by addFiles. Their order is the order
    // sent to ops.parse and the numbering on the thumbnails.
    val pages = remember { mutableStateListOf<IpPage>() }

    // True while a read or a receive runs. It disables the upload inputs and the receive button,
    // and both functions return early when it is already set.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Message of a receive refused by the server, shown as an alert at the end of the sheet until
    // dismissed.
    val refused = remember { mutableStateOf<String?>(null) }
    // Null means the upload step. Any value, whether a parsed invoice or IpResult.MANUAL, means
    // the review step.
    val result = remember { mutableStateOf<IpResult?>(null) }

    // Review rows. Their fields are edited in place by LineRow and the creation form.
    val lines = remember { mutableStateListOf<IpRow>() }

    val suppliers = remember { mutableStateOf<List<SSupplier>>(emptyList()) }
    val ingredients = remember { mutableStateOf<List<SIng>>(emptyList()) }

    // The selected supplier. It is replaced by a read only when the read returns a positive id.
    val supplierId = remember { mutableStateOf(IP_SKIP) }
    val invoiceNo = remember { mutableStateOf("") }
    val invoiceDate = remember { mutableStateOf<LocalDate?>(null) }

    // Whether typed prices include VAT. It is passed to every net and gross calculation and sent
    // as prices_incl.
    val vatIncluded = remember { mutableStateOf(false) }

    /** Строка, для которой открыта форма создания ингредиента. */
    val creating = remember { mutableStateOf<IpRow?>(null) }

    // Busy flag for supplier creation, used both by the banner's add button and by the inline
    // supplier form.
    val supBusy = remember { mutableStateOf(false) }
    val discount = remember { mutableStateOf("") }
    // An empty string means no status has been chosen, and the receive button stays disabled until
    // one is picked.
    val payStatus = remember { mutableStateOf("") }
    val payAmount = remember { mutableStateOf("") }
    // Sent only when some amount is paid, so it is ignored for unpaid receipts.
    val payMethod = remember { mutableStateOf("bank") }

    // Files returned by the last read, replaced on every successful read; manualFiles holds files
    // attached by hand. Both lists are joined in the receive request.
    val aiFiles = remember { mutableStateListOf<String>() }
    val manualFiles = remember { mutableStateListOf<String>() }
    val attaching = remember { mutableStateOf(false) }

    val supForm = remember { mutableStateOf(false) }
    val supName = remember { mutableStateOf("") }
    val supPhone = remember { mutableStateOf("") }

    // Runs once per sheet. The lists load before the manual setup, so newRow can already look up
    // the selected supplier's VAT terms. In photo mode nothing more happens here and the user
    // starts the read.
    LaunchedEffect(Unit) {
        loadLists(ops, suppliers, ingredients)
        if (!manual) return@LaunchedEffect
        // При ручном вводе: цены с НДС, если организация не плательщик, и одна пустая строка.
        ops.vatPayer()?.let { vatIncluded.value = !it }
        lines += newRow(suppliers, supplierId)
        // A non-null result skips the upload step and opens the review straight away.
        result.value = IpResult.MANUAL
    }
    // A separate effect, so initial files are prepared alongside the list load; an empty list
    // returns at once inside addFiles.
    LaunchedEffect(Unit) { addFiles(scope, error, pages, ops, initialFiles) }

    // Строки, готовые к приходу: выбран ингредиент и задано количество.
    val kept = lines.filter { it.ingredientId > 0 && (it.qty.num() ?: 0.0) > 0 }

    // Every value below is derived again on each composition from the current rows, so edits to
    // quantity, price, VAT or discount show at once. An unparsable discount counts as 0.
    val discountAmount = discount.value.num() ?: 0.0
    // The undiscounted sum of quantity × price over all rows, kept or not; for example, 2 × 5.00 +
    // 1 × 10.00 = 20.00. Together with the discount amount it yields k, which rowPaid takes for
    // every row.
    val invoiceTotal = lines.sumOf { (it.qty.num() ?: 0.0) * (it.price.num() ?: 0.0) }
    val k = IpMath.k(invoiceTotal, discountAmount)
    // Gross over all rows, compared in ReviewHeader with the printed total. keptGross and keptNet
    // cover only the kept rows and feed the receive label, the partial-payment check and the
    // footer totals.
    val taxedTotal = lines.sumOf { IpMath.gross(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }
    val keptGross = kept.sumOf { IpMath.gross(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }
    val keptNet = kept.sumOf { IpMath.net(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }

    // Remembered without keys, so it keeps the scope, error, pages and ops from the first
    // composition. The state holders are themselves remembered, so they stay the same objects.
    val dropTarget = remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Only file-list drops are taken. Returning false for any other data reports that
                // the drop was not consumed.
                val data = event.dragData() as? DragData.FilesList ?: return false
                val files = data.readFiles()
                    .mapNotNull { runCatching { File(URI(it)) }.getOrNull() }
                addFiles(scope, error, pages, ops, files)
                return true
            }
        }
    }
    // Read once per composition; both the footer and the body branch on it.
    val res = result.value
    val title = if (manual) wt("ii_manual_title") else tr("inv_title")
    SSheet(
        title,
        onClose,
        1260.dp,
        error.value,
        {
            if (res == null) {
                DButton(tr("cancel"), onClick = onClose)
                // The label shows the page count, and the button is disabled while there are no
                // pages.
                DButton(
                    label = if (busy.value) tr("inv_reading") else tr("inv_read", pages.size),
                    icon = Icons.Outlined.DocumentScanner,
                    kind = BtnKind.Primary,
                    enabled = pages.isNotEmpty(), loading = busy.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure3x1x1(
                        pages, scope, busy, error, ops, aiFiles, lines, supplierId, suppliers,
                        ingredients, invoiceNo, invoiceDate, vatIncluded, discount, result,
                    ),
                )
            } else {
                // Retake exists only in photo mode, since manual mode has no upload step to return
                // to.
                if (!manual) DButton(
                    tr("inv_retake"), icon = Icons.Outlined.Replay,
                    enabled = !busy.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure3x2x1(lines, pages, result, error),
                )
                Spacer(Modifier.weight(1f))
                DButton(tr("cancel"), onClick = onClose)
                // The label shows the kept count out of all rows and the kept gross. The button is
                // enabled only with at least one kept row and a chosen payment status, the same
                // conditions invoicePhotoSheetReceive checks before sending.
                DButton(
                    tr("inv_receive_n", kept.size, lines.size, sm(keptGross)),
                    kind = BtnKind.Primary,
                    enabled = kept.isNotEmpty() && payStatus.value.isNotEmpty(),
                    loading = busy.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure3x3x1(
                        kept, keptGross, scope, busy, payStatus, supplierId, error, payAmount, k,
                        payMethod, ops, branchId, aiFiles, manualFiles, onDone, invoiceNo, invoiceDate,
                        vatIncluded, discount, refused,
                    ),
                )
            }
        },
    ) {
        if (res == null) {
            // New drops are accepted only while no read is running.
            Column(
                Modifier.fillMaxWidth()
                    .dragAndDropTarget(shouldStartDragAndDrop = { !busy.value }, target = dropTarget),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(tr("inv_hint"), style = inter(13.sp, color = NQ.gray))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled at six pages. addFiles still trims a multi-file selection down to
                    // the remaining room.
                    DButton(
                        wl("ip_photo"), icon = Icons.Outlined.AddPhotoAlternate, kind = BtnKind.Teal,
                        enabled = !busy.value && pages.size < 6,
                        onClick = {
                            addFiles(scope, error, pages, ops, openFilesDialog(wl("ip_photo"), IpFiles.exts))
                        },
                    )
                    Text(
                        "JPG · PNG · PDF · ${pages.size} / 6",
                        style = inter(12.sp, color = NQ.faint),
                    )
                }
                if (pages.isNotEmpty()) {
                    Row(
                        Modifier.touchHScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Pages are removed by index, and only while nothing is busy, so the page
                        // list cannot change during a read.
                        pages.forEachIndexed { i, p ->
                            PageThumb(p, i + 1, !busy.value, { pages.removeAt(i) })
                        }
                    }
                }
            }
        } else {
            if (manual) Text(wt("ii_manual_hint"), style = inter(13.sp, color = NQ.gray))
            // Changing the supplier clears any shown error. The invoice number is cut to 40
            // characters, and the discount text passes through decimalFilter.
            ReviewHeader(
                res, suppliers.value, supplierId.value, { supplierId.value = it; error.value = null },
                invoiceNo.value, { invoiceNo.value = it.take(40) },
                invoiceDate.value, { invoiceDate.value = it },
                vatIncluded.value, { vatIncluded.value = it },
                supBusy.value,
                InvoicePhotoInvoicePhotoSheetClosure4x7x1(scope, result, supBusy, ops, suppliers, supplierId, error),
                discount.value, { discount.value = decimalFilter(it) },
                taxedTotal, lines.isNotEmpty(), { supForm.value = !supForm.value },
            )
            // Inline new-supplier form toggled from the header. The name is cut to 120 characters
            // and the phone to 40, and saving needs a non-blank name.
            if (supForm.value) Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DField(wt("ii_sup_name"), supName.value, { supName.value = it.take(120) }, Modifier.width(300.dp))
                DField(wt("ii_sup_phone"), supPhone.value, { supPhone.value = it.take(40) }, Modifier.width(200.dp))
                DButton(
                    wt("ii_sup_save"), kind = BtnKind.Primary,
                    enabled = supName.value.isNotBlank(), loading = supBusy.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure4x10x3x1(
                        scope, supName, supBusy, ops, supPhone, suppliers, supplierId, error, supForm,
                    ),
                )
                DButton(tr("cancel"), onClick = { supForm.value = false })
            }
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(8.dp)),
            ) {
                Row(
                    Modifier.fillMaxWidth().background(NQ.grayLight).padding(horizontal = 10.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    STh(wt("ii_col_file"), Modifier.width(250.dp))
                    STh(wt("ii_col_ing"), Modifier.weight(1f))
                    STh(wt("ii_col_factor"), Modifier.width(76.dp))
                    STh(wt("ii_col_qty"), Modifier.width(90.dp))
                    STh(wt("ii_col_price"), Modifier.width(100.dp))
                    STh(wt("inv_vat"), Modifier.width(110.dp))
                    STh(wt("ii_col_sum"), Modifier.width(100.dp), true)
                    Spacer(Modifier.width(28.dp))
                }
                // Each row gets a picker callback, an opener for the creation form (used by the
                // suggestion link) and a remove action that drops this exact row object.
                lines.forEach { r ->
                    LineRow(
                        r, ingredients.value,
                        { id ->
                            if (id == IP_CREATE) {
                                // Only opens the form. The row keeps its current id until the form
                                // reports a created ingredient.
                                creating.value = r
                            } else {
                                r.ingredientId = id
                                r.remember = true
                                // Skipping (0) clears the provenance. A chosen id is marked manual
                                // so no read-provenance hint shows for it.
                                r.via = if (id > 0) "manual" else ""
                            }
                        },
                        { creating.value = r },
                        { lines.remove(r) },
                    )
                    HorizontalDivider(color = NQ.border)
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DButton(
                    wl("ii_add_line"), icon = Icons.Outlined.Add,
                    onClick = { lines += newRow(suppliers, supplierId) },
                )
                DButton(
                    wl("ii_attach"), icon = Icons.Outlined.AttachFile,
                    loading = attaching.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure4x12x2x1(scope, attaching, ops, manualFiles, error),
                )
                // Counts both the files from the read and the hand-attached ones, the same two
                // lists sent with the receive.
                val n = aiFiles.size + manualFiles.size
                if (n > 0) Text(
                    wt("ii_attached", n), style = inter(12.5.sp, color = NQ.gray),
                )
                Spacer(Modifier.weight(1f))
                // Footer totals cover only the kept rows. The discount part appears only when k is
                // positive, and VAT is gross minus net; for example, net 100.00 and gross 118.00
                // show VAT 18.00.
                if (lines.isNotEmpty()) Text(
                    buildString {
                        if (k > 0.0) append("${wt("inv_discount")}: ${sm(discountAmount)} · ")
                        append("${wt("inv_total_net")}: ${sm(keptNet)}")
                        append(" · ${wt("inv_total_vat")}: ${sm(keptGross - keptNet)}")
                        append(" · ${wt("inv_total_gross")}: ${sm(keptGross)}")
                    },
                    style = inter(13.sp, FontWeight.SemiBold, NQ.text2),
                )
            }
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DPicker(
                    label = wt("inv_pay_title"),
                    options = listOf(
                        "" to wt("inv_pay_choose"),
                        "paid" to wt("inv_pay_paid"),
                        "unpaid" to wt("inv_pay_unpaid"),
                        "partial" to wt("inv_pay_partial"),
                    ),
                    value = payStatus.value,
                    onChange = { payStatus.value = it; error.value = null },
                    width = 220.dp,
                )
                // The amount is asked for only on a partial payment. Receive rejects it unless it
                // lies strictly between 0 and the kept gross.
                if (payStatus.value == "partial") {
                    DField(
                        wt("inv_pay_amount"), payAmount.value, { payAmount.value = decimalFilter(it) },
                        Modifier.width(150.dp), numeric = true,
                    )
                }
                // A method is offered only when some money is paid; receive also drops it when the
                // paid amount is 0.
                if (payStatus.value == "paid" || payStatus.value == "partial") {
                    DPicker(
                        label = wt("inv_pay_method"),
                        options = listOf(
                            "bank" to wt("sa_m_bank"),
                            "card" to wt("sa_m_card"),
                            "cash" to wt("sa_m_cash"),
                            "drawer" to wt("inv_m_drawer"),
                        ),
                        value = payMethod.value,
                        onChange = { payMethod.value = it },
                        width = 220.dp,
                    )
                }
            }
        }
    }
    // Shown for the row stored in creating. A row without a suggested new ingredient gets a preset
    // built from its own name and unit, with "pcs" when the unit is blank.
    creating.value?.let { needed ->
        // Без предложенного ИИ ингредиента форма заполняется из самой строки.
        val accepted = needed.l.new ?: IpNew(
            needed.name,
            needed.l.unit.ifBlank { "pcs" },
            "",
            0.0,
            1.0,
        )
        // The unit price handed over is the row's typed price times (1 - k); for example, 10.00
        // with k = 0.1 gives 9.00.
        CreateIngredientSheet(
            accepted,
            pn(needed.price) * (1 - k),
            ops,
            { id, name, unit, factor ->
                needed.ingredientId = id
                needed.remember = true
                needed.via = "manual"
                scope.launch { InvoicePhotoInvoicePhotoSheetClosure5x2x1x1(id, name, unit, needed, factor, ops, ingredients)(this) }
                creating.value = null
            },
            { creating.value = null },
        )
    }
    // Dismissing the alert clears refused, which removes it from composition.
    refused.value?.let { reason -> SRefusedAlert(reason) { refused.value = null } }
}

/**
 * A fixed-size card for one page. The number is the 1-based position in pages, and the close icon
 * is shown only when removable is true.
 */
@Composable
private fun PageThumb(page: IpPage, number: Int, removable: Boolean, onRemove: () -> Unit) {
    Box(
        Modifier.size(96.dp, 128.dp).clip(RoundedCornerShape(10.dp))
            .background(NQ.grayLight).border(1.dp, NQ.border, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        val t = page.thumb
        // A page with a thumbnail shows it cropped to fill the card. Otherwise a PDF icon and the
        // page name, at most two lines, are shown.
        if (t != null) Image(t, page.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Column(
            Modifier.align(Alignment.Center).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(36.dp), tint = NQ.red)
            Text(page.name, style = inter(10.sp, color = NQ.gray), textAlign = TextAlign.Center, maxLines = 2)
        }
        Text(
            "$number",
            style = inter(12.sp, FontWeight.Bold, NQ.onAccent),
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                .clip(RoundedCornerShape(6.dp)).background(NQ.tealDark)
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
        if (removable) {
            Icon(
                Icons.Outlined.Close, null,
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                    .clip(RoundedCornerShape(11.dp)).background(Color.Black.copy(alpha = 0.55f))
                    .clickable(onClick = onRemove).pointerHoverIcon(PointerIcon.Hand).padding(3.dp),
                tint = NQ.onAccent,
            )
        }
    }
}

/**
 * The header of the review step: supplier picker, invoice number, date, discount and inclusive
 * flag, followed by an optional banner and a line that checks the total.
 */
@Composable
private fun ReviewHeader(
    res: IpResult, suppliers: List<SSupplier>, supplierId: Int, onSupplier: (Int) -> Unit,
    invNo: String, onInvNo: (String) -> Unit,
    invDate: LocalDate?, onDate: (LocalDate?) -> Unit,
    incl: Boolean, onIncl: (Boolean) -> Unit,
    supBusy: Boolean, onAddSupplier: () -> Unit,
    discount: String, onDiscount: (String) -> Unit,
    allGross: Double, hasRows: Boolean, onNewSupplier: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        SLabeled(wt("ii_supplier"), Modifier.width(300.dp)) {
            SSearchPicker(
                items = suppliers.map { it.id to it.name }, value = supplierId, onChange = onSupplier,
                modifier = Modifier.fillMaxWidth(), placeholder = tr("inv_pick_supplier"),
            )
        }
        // Təchizatçı siyahıda yoxdursa — yenisini əlavə et.
        DButton(wt("ii_sup_add"), onClick = onNewSupplier)
        DField(
            tr("inv_no"), invNo, onInvNo, Modifier.width(170.dp),
        )
        SLabeled(tr("inv_date")) { SOptDate(invDate, onDate) }
        // Ümumi qəbz endirimi.
        DField(
            "${wt("inv_discount")}, " + StockInfo.symbol, discount, onDiscount, Modifier.width(120.dp),
            placeholder = "0.00", monospace = true,
        )
        Box(modifier = Modifier.height(h), contentAlignment = Alignment.CenterStart) {
            // "Qiymətlər ƏDV daxildir"
            DCheck(tr("inv_prices_incl"), incl, onIncl)
        }
    }
    // Oxunan təchizatçı seçilməyibsə — onu əlavə etməyi təklif et.
    if (supplierId <= 0 && res.supName.isNotBlank()) Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.softAmber)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.Info, null, Modifier.size(16.dp), NQ.amberText)
        Text(tr("inv_sup_new", res.supName) + (if (res.supTaxId.isBlank()) "" else " · VÖEN ${res.supTaxId}"),
            modifier = Modifier.weight(1f), style = inter(13.sp, FontWeight.SemiBold, NQ.amberText))
        DButton(tr("inv_sup_add"), Icons.Outlined.PersonAdd, onClick = onAddSupplier, busy = supBusy)
    }
    // Çapdakı cəmlə sətirlərin cəmini müqayisə et.
    val total = res.total?.takeIf { it > 0 && hasRows }
    val totalOk = total == null || IpMath.totalOk(allGross, total)
    // Joins the total message and the read note with " · ". When both are missing the string is
    // blank and nothing is drawn.
    val line = listOfNotNull(
        total?.let { if (totalOk) tr("inv_total_ok", sm(it)) else tr("inv_total_bad", sm(it), sm(allGross)) },
        res.note.takeIf { it.isNotBlank() },
    ).joinToString(" · ").takeIf { it.isNotBlank() }
    line?.let { Text(it, style = inter(13.sp, FontWeight.SemiBold, if (totalOk) NQ.tealText else NQ.amberText)) }
}

/**
 * One editable review row. Its name, factor, quantity, price and VAT are written straight into r,
 * and picking, creating and removing go through the caller's callbacks.
 */
@Composable
private fun LineRow(
    r: IpRow,
    ings: List<SIng>,
    onPick: (ingredientId: Int) -> Unit,
    onCreate: () -> Unit,
    onRemove: () -> Unit,
) {
    // Null when the row has no ingredient or its id is not in the list; the conversion hint then
    // stays hidden.
    val ing = ings.firstOrNull { it.id == r.ingredientId }
    // Typed quantity times typed price, before discount and VAT. Unparsable parts count as 0, and
    // a sum that is not positive shows as blank.
    val sum = pn(r.qty) * pn(r.price)
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (r.unknown) NQ.softAmber else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Name + provenance hint
        Column(
            Modifier.width(250.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            DInput(
                r.name, { r.name = it }, Modifier.fillMaxWidth(),
                wt("ii_line_name"),
            )
            // A hint about where the match came from. Manual choices show nothing, and an unknown
            // row with no recognised provenance says it was not found.
            val via = when (r.via) {
                "manual" -> ""
                "ai" -> tr("inv_via_ai")
                "name" -> tr("inv_via_name")
                "alias" -> tr("inv_via_alias")
                else -> if (r.unknown) tr("inv_not_found") else ""
            }
            val hint = listOfNotNull(
                r.l.unit.takeIf { it.isNotBlank() }, via.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (hint.isNotBlank()) Text(
                hint, style = inter(11.5.sp, color = if (r.unknown) NQ.amberText else NQ.gray),
            )
            // Only the "sum" and "unclear" check values raise a warning; any other value shows
            // none.
            if (r.l.check == "sum" || r.l.check == "unclear") {
                Text(
                    "⚠ " + tr(if (r.l.check == "sum") "inv_check_sum" else "inv_check_unclear"),
                    style = inter(11.5.sp, FontWeight.SemiBold, NQ.amberText),
                )
            }
        }

        // Ingredient match
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The extra options 0 (skip) and -1 (create) come before the ingredients, and the
            // caller's onPick tells them apart.
            SIngPicker(
                ings, r.ingredientId, onPick, Modifier.fillMaxWidth(),
                listOf(0 to ("— " + tr("inv_skip") + " —"), -1 to tr("inv_create_other")),
                tr("inv_pick_ing"),
            )
            // Unmatched line with a suggested new ingredient: offer to create it
            val suggested = r.l.new
            // The create link appears only for an unmatched row that carries a suggestion. When
            // the pack quantity is positive, the text shows the pack name, or the formatted pack
            // quantity with the unit when the name is blank.
            if (r.unknown && suggested != null) {
                val specText = if (suggested.packQty > 0)
                    suggested.packName.ifBlank { SF.q(suggested.packQty) + " " + suggested.unit }
                else suggested.unit
                Text(
                    tr("inv_create", suggested.name, specText),
                    style = inter(13.sp, FontWeight.SemiBold, NQ.tealText),
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onCreate)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 2.dp, vertical = 3.dp),
                )
            }
            // The remember checkbox and the conversion hint are shown only for matched rows.
            if (!r.unknown) Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DCheck(tr("inv_remember"), r.remember, { r.remember = it })
                // For example, quantity 3 with factor 12 shows "= 36" in the ingredient's unit.
                // The hint is hidden at factor 1, where it would only repeat the quantity.
                if (ing != null && pn(r.factor) != 1.0 && pn(r.qty) > 0) {
                    Text(
                        "= " + SF.q(pn(r.qty) * pn(r.factor)) + " ${ing.unit}",
                        style = inter(12.sp, color = NQ.gray),
                    )
                }
            }
        }

        // Fields hold the raw text. It is parsed later with pn, so partial input such as "1." is
        // allowed while typing.
        DInput(r.factor, { r.factor = it }, Modifier.width(76.dp), numeric = true)
        DInput(r.qty, { r.qty = it }, Modifier.width(90.dp), numeric = true)
        DInput(r.price, { r.price = it }, Modifier.width(100.dp), numeric = true)
        // The options are built from the row's current code.
        DPicker(
            "", SVat.options(r.vat), r.vat, { r.vat = it },
            width = 110.dp,
        )
        Box(Modifier.width(100.dp).height(H), contentAlignment = Alignment.CenterEnd) {
            Text(
                if (sum > 0) sm(sum) else "",
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                textAlign = TextAlign.End,
            )
        }
        Box(Modifier.size(28.dp, H), contentAlignment = Alignment.Center) {
            DIconButton(Icons.Outlined.Close, wt("ii_remove_line"), size = 28.dp, onClick = onRemove)
        }
    }
}

// Fakturadakı tanınmamış sətir üçün yeni inqrediyent yaratma forması (ad, vahid, paket çarpanı).
@Composable
private fun CreateIngredientSheet(
    preset: IpNew, unitPrice: Double, ops: InvoicePhotoOps,
    onCreated: (id: Int, name: String, unit: String, factor: Double) -> Unit, onCancel: () -> Unit,
) {
    // Scope for the create request, cancelled if this form leaves composition.
    val scope = rememberCoroutineScope()
    // Fields are seeded once from the preset. A later change of preset while the form is open does
    // not reset them.
    var name by remember { mutableStateOf(preset.name) }
    var unit by remember { mutableStateOf(preset.unit) }
    // Paket çarpanı — preset-in müsbət factor-u, yoxsa 1.
    var factor by remember { mutableStateOf(SF.q4(preset.factor.takeIf { it > 0 } ?: 1.0)) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Confirm passes name as a lambda, so the value present when the request is built is used. The
    // error callback also clears the sending flag whenever an error arrives, so confirm works
    // again.
    DSheet(
        title = tr("inv_create_other").dropWhile { !it.isLetterOrDigit() }, // başdakı simvolları at
        onCancel = onCancel,
        onConfirm = {
            submitIngredient(preset, unitPrice, scope, { sending = true }, factor, unit, ops, onCreated, { name }, { error = it; if (it != null) sending = false })
        },
        confirmLabel = tr("inv_create_btn"), width = 460.dp,
        submitting = sending, error = error, confirmEnabled = name.isNotBlank() && unit.isNotBlank(),
    ) {
        // The name is cut to 100 characters and the unit to 12. Confirm needs both to be
        // non-blank.
        DField(tr("inv_new_name"), name, { name = it.take(100) })
        DField(tr("inv_new_unit"), unit, { unit = it.take(12) })
        // The factor stays as text and is parsed in submitIngredient, where non-positive or
        // unparsable input becomes 1.
        DField(tr("inv_factor"), factor, { factor = it }, mono = true)
    }
}

/**
 * Writing a MutableState value triggers recomposition of every reader, so setters should only be
 * called with a changed value where that matters. (setError stands once, in StockScreen.kt.)
 */
private fun getRefused(refusedDelegate: MutableState<String?>): String? = refusedDelegate.value

private fun setRefused(refusedDelegate: MutableState<String?>, value: String?) {
    refusedDelegate.value = value
}

/**
 * Thin reads and writes of the sheet's state holders. vatFor and loadLists go through the
 * supplier, supplier id and ingredient accessors.
 */
private fun getResult(resultDelegate: MutableState<IpResult>): IpResult = resultDelegate.value

private fun setResult(resultDelegate: MutableState<IpResult>, result: IpResult) {
    resultDelegate.value = result
}

private fun getSuppliers(suppliersDelegate: MutableState<List<SSupplier>>): List<SSupplier> = suppliersDelegate.value

private fun setSuppliers(suppliersDelegate: MutableState<List<SSupplier>>, suppliers: List<SSupplier>) {
    suppliersDelegate.value = suppliers
}

/**
 * Internal, unlike the accessors around it, so other files of the module can reach the ingredient
 * holder too.
 */
internal fun getIngs(ingsDelegate: MutableState<List<SIng>>): List<SIng> = ingsDelegate.value

internal fun setIngs(ingsDelegate: MutableState<List<SIng>>, ings: List<SIng>) {
    ingsDelegate.value = ings
}

private fun getSupplierId(supplierIdDelegate: MutableState<Int>): Int = supplierIdDelegate.value

private fun setSupplierId(supplierIdDelegate: MutableState<Int>, id: Int) {
    supplierIdDelegate.value = id
}

// Invoice header state: number, date and the inclusive flag.
private fun getInvNo(invNoDelegate: MutableState<String>): String = invNoDelegate.value

private fun setInvNo(invNoDelegate: MutableState<String>, value: String) {
    invNoDelegate.value = value
}

private fun getInvDate(invDateDelegate: MutableState<LocalDate>): LocalDate = invDateDelegate.value

private fun setInvDate(invDateDelegate: MutableState<LocalDate>, date: LocalDate) {
    invDateDelegate.value = date
}

private fun getIncl(inclDelegate: MutableState<Boolean>): Boolean = inclDelegate.value

private fun setIncl(inclDelegate: MutableState<Boolean>, flag: Boolean) {
    inclDelegate.value = flag
}

private fun getCreating(creatingDelegate: MutableState<IpRow?>): IpRow? = creatingDelegate.value

private fun setCreating(creatingDelegate: MutableState<IpRow?>, row: IpRow?) { creatingDelegate.value = row }

private fun getSupBusy(supBusyDelegate: MutableState<Boolean>): Boolean = supBusyDelegate.value

private fun setSupBusy(supBusyDelegate: MutableState<Boolean>, flag: Boolean) { supBusyDelegate.value = flag }

private fun getDiscount(discountDelegate: MutableState<String>): String = discountDelegate.value

private fun setDiscount(discountDelegate: MutableState<String>, value: String) {
    discountDelegate.value = value
}

private fun getPayStatus(payStatusDelegate: MutableState<String>): String = payStatusDelegate.value

private fun setPayStatus(payStatusDelegate: MutableState<String>, value: String) {
    payStatusDelegate.value = value
}

private fun getPayAmount(payAmountDelegate: MutableState<String>): String = payAmountDelegate.value

private fun setPayAmount(payAmountDelegate: MutableState<String>, value: String) {
    payAmountDelegate.value = value
}

private fun getPayMethod(payMethodDelegate: MutableState<String>): String = payMethodDelegate.value

private fun setPayMethod(payMethodDelegate: MutableState<String>, value: String) {
    payMethodDelegate.value = value
}

private fun getAttaching(attachingDelegate: MutableState<Boolean>): Boolean = attachingDelegate.value

private fun setAttaching(attachingDelegate: MutableState<Boolean>, flag: Boolean) {
    attachingDelegate.value = flag
}

// Supplier form state: open flag, name and phone.
private fun getSupForm(supFormDelegate: MutableState<Boolean>): Boolean = supFormDelegate.value

private fun setSupForm(supFormDelegate: MutableState<Boolean>, flag: Boolean) {
    supFormDelegate.value = flag
}

private fun getSupName(supNameDelegate: MutableState<String>): String = supNameDelegate.value

private fun setSupName(supNameDelegate: MutableState<String>, value: String) {
    supNameDelegate.value = value
}

private fun getSupPhone(supPhoneDelegate: MutableState<String>): String = supPhoneDelegate.value

private fun setSupPhone(supPhoneDelegate: MutableState<String>, value: String) {
    supPhoneDelegate.value = value
}

// The given VAT code when it is an allowed buy VAT; else the selected supplier's VAT when allowed;
// else "none".
private fun vatFor(
    suppliersDelegate: MutableState<List<SSupplier>>, supplierIdDelegate: MutableState<Int>, v: String,
): String = v.takeIf { it in StockInfo.buyVats }
    ?: getSuppliers(suppliersDelegate).firstOrNull { it.id == getSupplierId(supplierIdDelegate) }?.terms?.vat?.takeIf { it in StockInfo.buyVats }
    ?: "none"

/**
 * A blank row with ingredient id 0, so it stays out of the kept list until an ingredient is picked
 * and a quantity typed. Its VAT comes from vatFor with an empty code; unless that is an allowed
 * code itself, the selected supplier's allowed VAT is used, or "none".
 */
private fun newRow(
    suppliersDelegate: MutableState<List<SSupplier>>, supplierIdDelegate: MutableState<Int>,
): IpRow =
    IpRow(
        blankLine(), 0, "1", "", "", true, "",
        vatFor(suppliersDelegate, supplierIdDelegate, ""),
    )

// Best-effort supplier and ingredient loads: a failed read leaves the current list unchanged.
private suspend fun loadLists(
    ops: InvoicePhotoOps,
    suppliersDelegate: MutableState<List<SSupplier>>, ingsDelegate: MutableState<List<SIng>>,
) {
    // Each list loads on its own: a failed supplier load still lets the ingredient load run, and a
    // failure keeps the current list.
    runCatching { ops.suppliers() }.getOrNull()?.let { setSuppliers(suppliersDelegate, it) }
    runCatching { ops.ingredients() }.getOrNull()?.let { setIngs(ingsDelegate, it) }
}

/**
 * Prepares the given files as pages in the background and appends them without passing six pages.
 */
private fun addFiles(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    pages: androidx.compose.runtime.snapshots.SnapshotStateList<IpPage>,
    ops: InvoicePhotoOps,
    files: List<File>,
) {
    // An empty selection, such as a cancelled dialog or no initial files, changes nothing, not
    // even the error.
    if (files.isEmpty()) return
    error.value = null
    scope.launch {
        // An invoice holds at most 6 pages
        val room = 6 - pages.size
        val results = ops.prepare(files.take(maxOf(0, room)))
        for (res in results) {
            // The size is checked again before each add, because another addFiles can finish
            // first. Each failure overwrites the error, so the message of the last failing file
            // remains.
            res.getOrNull()?.let { if (pages.size < 6) pages.add(it) }
            res.exceptionOrNull()?.let { error.value = ((it.message ?: tr("inv_bad_photo"))) }
        }
    }
}

/**
 * Sends the pages for parsing and, on success, replaces the whole review state with the result,
 * which switches the sheet to the review step.
 */
internal fun invoicePhotoSheetRead(
    pages: androidx.compose.runtime.snapshots.SnapshotStateList<IpPage>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ops: InvoicePhotoOps,
    aiFiles: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    rows: androidx.compose.runtime.snapshots.SnapshotStateList<IpRow>,
    supplierId: MutableState<Int>,
    suppliers: MutableState<List<SSupplier>>,
    ings: MutableState<List<SIng>>,
    invNo: MutableState<String>,
    invDate: MutableState<LocalDate?>,
    incl: MutableState<Boolean>,
    discount: MutableState<String>,
    result: MutableState<IpResult?>,
) {
    // Nothing to read, or a read already running, returns without touching any state.
    if (pages.isEmpty() || busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        // The parse gets a copy of the pages and the current supplier id. An error with a blank
        // message falls back to the generic failure text, and the sheet stays on the upload step.
        when (val r = ops.parse(pages.toList(), supplierId.value)) {
            is ApiResult.Err -> {
                error.value = r.message.ifBlank { wt("ip_failed") }
                busy.value = false
            }
            is ApiResult.Ok -> {
                val invoice = IpResult.of(obj(r.result))
                // Lists are reloaded before rows are built, so the ingredient ids below are
                // checked against the fresh list.
                loadLists(ops, suppliers, ings)
                // A zero id from the read keeps the user's earlier supplier choice.
                if (invoice.supplierId > 0) supplierId.value = invoice.supplierId
                invNo.value = invoice.invoiceNo
                // The invoice number and date are always overwritten, even with blank values.
                invDate.value = DDate.parseYmd(invoice.invoiceDate)
                // Null keeps the current flag. 1 means prices include VAT; any other value means
                // they do not.
                invoice.pricesIncl?.let { incl.value = it == 1 }
                // A discount that is not positive leaves the field empty rather than showing 0.
                discount.value = if (invoice.discount > 0) SF.q4(invoice.discount) else ""
                aiFiles.clear()
                aiFiles.addAll(invoice.photos)
                rows.clear()
                for (line in invoice.lines) {
                    // Keep the matched ingredient only if it exists in the loaded list
                    val iid = line.ingredientId.takeIf { it > 0 && ings.value.any { s -> s.id == it } } ?: 0
                    // Alias matches start with remember off, and every other line starts with it
                    // on. The provenance is cleared when the matched id was dropped, so no
                    // misleading hint shows.
                    rows.add(
                        IpRow(
                            l = line,
                            ingredientId = iid,
                            factor = SF.q4(line.factor),
                            qty = line.qty?.let { SF.q4(it) } ?: "",
                            price = line.price?.let { SF.q4(it) } ?: "",
                            remember = line.via != "alias",
                            via = if (iid > 0) line.via else "",
                            vat = vatFor(suppliers, supplierId, line.vat),
                        )
                    )
                }
                // Result is set last, so the review opens with rows, supplier and lists already in
                // place.
                result.value = invoice
                busy.value = false
            }
        }
    }
}

/** The photo sheet as the stock screen opens it, its done action last. */
@Composable
fun InvoicePhotoSheet(branchId: Int, onClose: () -> Unit, onDone: (String) -> Unit) =
    InvoicePhotoSheet(branchId, onClose, onDone, manual = false)

/** The manual receipt as the stock screen opens it: the same sheet, its lines already received by hand. */
@Composable
fun InvoicePhotoSheet(branchId: Int, onClose: () -> Unit, onDone: (String) -> Unit, alreadyReceived: Boolean) =
    InvoicePhotoSheet(branchId, onClose, onDone, manual = alreadyReceived)

/**
 * Creates the ingredient typed in the creation form. Its cost per unit is the line's paid price
 * divided by the pack factor; a factor other than 1 is kept as the ingredient's pack.
 */
private fun submitIngredient(
    preset: IpNew, unitPrice: Double, scope: CoroutineScope, onStart: () -> Unit, factor: String, unit: String,
    ops: InvoicePhotoOps, onCreated: (id: Int, name: String, unit: String, factor: Double) -> Unit,
    name: () -> String, onError: (String?) -> Unit,
) {
    // A factor that is not positive or not a number becomes 1. For example, factor "12" with unit
    // price 24.00 gives cost 2.00 and one pack of quantity 12, named by packName or by the
    // formatted 12 and the trimmed unit.
    val f = pn(factor).takeIf { it > 0 } ?: 1.0
    val u = unit.trim()
    // At factor 1 no pack is sent, and packs is an empty string.
    val packs = if (f == 1.0) "" else jsonOf(listOf(mapOf("name" to preset.packName.ifBlank { SF.q(f) + " " + u }, "qty" to f)))
    val cost = unitPrice / f
    // onStart sets the sending flag and onError(null) clears the previous message before the
    // request is launched.
    onStart()
    onError(null)
    scope.launch {
        when (val r = ops.createIngredient(name().trim(), u, cost, packs)) {
            is ApiResult.Ok -> {
                val o = r.result.obj()
                // The id comes from the answer. A blank name or unit in the answer falls back to
                // the values that were sent.
                onCreated(o.i("id"), o.s("name").ifBlank { name().trim() }, o.s("unit").ifBlank { u }, f)
            }
            is ApiResult.Err -> onError(r.message)
        }
    }
}

/** Back to the upload step: the read lines and pages are dropped. */
internal fun invoicePhotoSheetRetake(
    rows: SnapshotStateList<IpRow>, pages: SnapshotStateList<IpPage>,
    result: MutableState<IpResult?>, error: MutableState<String?>,
) {
    // aiFiles and manualFiles are not touched here; the next successful read replaces aiFiles.
    rows.clear()
    pages.clear()
    error.value = null
    result.value = null
}

/**
 * Receives the ready lines ("panel/invoice-receive"): each line's quantity in the ingredient's
 * unit (quantity times factor) at its net cost per unit after the invoice discount, with the
 * header, the payment and the attached files.
 */
internal fun invoicePhotoSheetReceive(
    ready: List<IpRow>, readyGross: Double, scope: CoroutineScope, busy: MutableState<Boolean>,
    payStatus: MutableState<String>, supplierId: MutableState<Int>, error: MutableState<String?>,
    payAmount: MutableState<String>, discK: Double, payMethod: MutableState<String>, ops: InvoicePhotoOps,
    branchId: Int, aiFiles: SnapshotStateList<String>, moreFiles: SnapshotStateList<String>,
    onDone: (String) -> Unit, invNo: MutableState<String>, invDate: MutableState<LocalDate?>,
    incl: MutableState<Boolean>, discount: MutableState<String>, refused: MutableState<String?>,
) {
    // The same conditions that enable the receive button; failing any of them returns silently.
    if (ready.isEmpty() || busy.value || payStatus.value.isEmpty()) return
    // "paid" pays the kept gross and "unpaid" pays 0. A partial amount must lie strictly between 0
    // and the gross; for example, with gross 120.00 the amount 50 passes while 120 or 0 sets the
    // error and sends nothing.
    val paid = when (payStatus.value) {
        "paid" -> readyGross
        "partial" -> pn(payAmount.value).takeIf { it > 0 && it < readyGross }
            ?: run { error.value = wt("inv_pay_amount"); return }
        else -> 0.0
    }
    // Each row's quantity is converted to the ingredient's unit by the factor, and its unit cost
    // is the net paid price divided by the factor. For example, 2 packs at factor 12 send quantity
    // 24 and a unit cost of one twelfth of the net pack price.
    val lines = ready.map { r ->
        val f = pn(r.factor).takeIf { it > 0 } ?: 1.0
        val price = IpMath.paidPrice(pn(r.price), discK)
        mapOf(
            "ingredient_id" to r.ingredientId, "name" to r.name.trim(), "qty" to SF.post(pn(r.qty) * f),
            "unit_cost" to SF.post(IpMath.net(price, StockInfo.rate(r.vat), incl.value) / f),
            "price" to SF.post(price), "factor" to SF.post(f), "vat" to r.vat, "remember" to if (r.remember) 1 else 0,
        )
    }
    busy.value = true
    error.value = null
    scope.launch {
        // A supplier id of 0 or less is sent as null and an absent date as null. Files from the
        // read and hand-attached files are sent as one list.
        val r = ops.receive(mapOf(
            "branch_id" to branchId, "supplier_id" to supplierId.value.takeIf { it > 0 },
            "invoice_no" to invNo.value.trim(), "invoice_date" to invDate.value?.toString(),
            "prices_incl" to incl.value, "discount" to SF.post(pn(discount.value)),
            "pay_status" to payStatus.value, "pay_amount" to SF.post(paid),
            "pay_method" to payMethod.value.takeIf { paid > 0 }, "files" to (aiFiles + moreFiles),
            "lines" to jsonOf(lines),
        ))
        // busy is cleared before the outcome is handled, so the inputs work again after an error
        // or a refusal.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> onDone(wt("stock_receive_success"))
            // A refusal (the period is closed, the supplier blocked) is shown as an alert.
            is ApiResult.Err -> if (r.code == "refused") refused.value = r.message else error.value = r.message
        }
    }
}
