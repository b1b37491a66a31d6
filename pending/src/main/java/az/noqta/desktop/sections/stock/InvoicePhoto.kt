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

/**
 * Supplier id 0 means no supplier is chosen.
 */
private const val IP_SKIP = 0
/**
 * The ingredient picker reports -1 to ask for the creation form rather than to choose an id. The
 * same value is never stored in ingredientId.
 */
private const val IP_CREATE = -1

/**
 * Empty or unparsable input counts as 0.0 instead of failing.
 */
private fun pn(s: String): Double = s.num() ?: 0.0

private fun blankLine() = IpLine(0, "", null, null, null, "", "", 0, 1.0, "", null, "ok")

@Composable
fun InvoicePhotoSheet(
    branchId: Int,
    onClose: () -> Unit,
    onDone: (String) -> Unit,
    ops: InvoicePhotoOps = InvoicePhotoOps.live,
    initialFiles: List<File> = emptyList(),
    manual: Boolean = false,
) {
    val scope = rememberCoroutineScope()

    val pages = remember { mutableStateListOf<IpPage>() }

    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val refused = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<IpResult?>(null) }

    val lines = remember { mutableStateListOf<IpRow>() }

    val suppliers = remember { mutableStateOf<List<SSupplier>>(emptyList()) }
    val ingredients = remember { mutableStateOf<List<SIng>>(emptyList()) }

    val supplierId = remember { mutableStateOf(IP_SKIP) }
    val invoiceNo = remember { mutableStateOf("") }
    val invoiceDate = remember { mutableStateOf<LocalDate?>(null) }

    val vatIncluded = remember { mutableStateOf(false) }

    /** Строка, для которой открыта форма создания ингредиента. */
    val creating = remember { mutableStateOf<IpRow?>(null) }

    val supBusy = remember { mutableStateOf(false) }
    val discount = remember { mutableStateOf("") }
    val payStatus = remember { mutableStateOf("") }
    val payAmount = remember { mutableStateOf("") }
    val payMethod = remember { mutableStateOf("bank") }

    val aiFiles = remember { mutableStateListOf<File>() }
    val manualFiles = remember { mutableStateListOf<File>() }
    val attaching = remember { mutableStateOf(false) }

    val supForm = remember { mutableStateOf(false) }
    val supName = remember { mutableStateOf("") }
    val supPhone = remember { mutableStateOf("") }

    // Lists load before anything else, because newRow reads suppliers and supplierId. When
    // vatPayer() returns null, vatIncluded keeps its default of false.
    LaunchedEffect(Unit) {
        loadLists(ops, suppliers, ingredients)
        if (!manual) return@LaunchedEffect
        // При ручном вводе: цены с НДС, если организация не плательщик, и одна пустая строка.
        ops.vatPayer()?.let { vatIncluded.value = !it }
        lines += newRow(suppliers, supplierId)
        result.value = IpResult.MANUAL
    }
    // This is a separate effect, so files passed in from outside are added even in manual mode,
    // independent of the early return above.
    LaunchedEffect(Unit) { addFiles(scope, error, pages, ops, initialFiles) }

    // Строки, готовые к приходу: выбран ингредиент и задано количество.
    val kept = lines.filter { it.ingredientId > 0 && (it.qty.num() ?: 0.0) > 0 }

    // k is worked out from the total of every line, not only the kept ones, and then applied to
    // each row through rowPaid. A discount is therefore spread over the whole invoice, including
    // rows that will not be received.
    val discountAmount = discount.value.num() ?: 0.0
    val invoiceTotal = lines.sumOf { (it.qty.num() ?: 0.0) * (it.price.num() ?: 0.0) }
    val k = IpMath.k(invoiceTotal, discountAmount)
    // taxedTotal covers all lines and goes to the header. keptGross and keptNet cover only the
    // rows that will actually be received, and they drive the button label and the footer.
    val taxedTotal = lines.sumOf { IpMath.gross(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }
    val keptGross = kept.sumOf { IpMath.gross(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }
    val keptNet = kept.sumOf { IpMath.net(rowPaid(k, it), StockInfo.rate(it.vat), vatIncluded.value) }

    // The target is remembered once. It only refers to state holders, which keep the same identity
    // across recompositions.
    val dropTarget = remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Drags that are not file lists are refused. A URI that cannot be turned into a
                // File is silently skipped, and the other files are still added.
                val data = event.dragData() as? DragData.FilesList ?: return false
                val files = data.readFiles()
                    .mapNotNull { runCatching { File(URI(it)) }.getOrNull() }
                addFiles(scope, error, pages, ops, files)
                return true
            }
        }
    }
    val res = result.value
    val title = if (manual) wt("ii_manual_title") else tr("inv_title")
    SSheet(
        title,
        onClose,
        1260.dp,
        error.value,
        {
            // A null result means nothing has been read yet, so the upload controls are shown. Any
            // non-null result, including MANUAL, switches to the review screen.
            if (res == null) {
                DButton(tr("cancel"), onClick = onClose)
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
                // Retake would throw away manually typed lines, so it is offered only after
                // recognition.
                if (!manual) DButton(
                    tr("inv_retake"), icon = Icons.Outlined.Replay,
                    enabled = !busy.value,
                    onClick = InvoicePhotoInvoicePhotoSheetClosure3x2x1(lines, pages, result, error),
                )
                Spacer(Modifier.weight(1f))
                DButton(tr("cancel"), onClick = onClose)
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
                        pages.forEachIndexed { i, p ->
                            PageThumb(p, i + 1, !busy.value, { pages.removeAt(i) })
                        }
                    }
                }
            }
        } else {
            if (manual) Text(wt("ii_manual_hint"), style = inter(13.sp, color = NQ.gray))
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
            if (supForm.value) Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The name and phone are cut to 120 and 40 characters. Save stays disabled while
                // the name is blank.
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
                lines.forEach { r ->
                    LineRow(
                        r, ingredients.value,
                        { id ->
                            if (id == IP_CREATE) {
                                creating.value = r
                            } else {
                                r.ingredientId = id
                                r.remember = true
                                // An id of 0 clears the choice, so via is reset to empty rather
                                // than marked manual.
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
                // The count covers both files from recognition and files attached by hand.
                val n = aiFiles.size + manualFiles.size
                if (n > 0) Text(
                    wt("ii_attached", n), style = inter(12.5.sp, color = NQ.gray),
                )
                Spacer(Modifier.weight(1f))
                if (lines.isNotEmpty()) Text(
                    buildString {
                        // The discount part is shown only when k is positive.
                        if (k > 0.0) append("${wt("inv_discount")}: ${sm(discountAmount)} · ")
                        append("${wt("inv_total_net")}: ${sm(keptNet)}")
                        // VAT is shown as the difference between gross and net of the kept rows,
                        // so the three figures always add up.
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
                // Starting on "" forces the user to pick a status before receiving.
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
                if (payStatus.value == "partial") {
                    DField(
                        wt("inv_pay_amount"), payAmount.value, { payAmount.value = decimalFilter(it) },
                        Modifier.width(150.dp), numeric = true,
                    )
                }
                // A method applies only when money is paid. payMethod keeps its last value,
                // starting at bank, even while it is hidden.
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
    // The creation sheet is drawn after SSheet, so it appears over the review table for the row
    // stored in creating. Clearing creating, whether after a save or a cancel, is the only way it
    // closes.
    creating.value?.let { needed ->
        // Без предложенного ИИ ингредиента форма заполняется из самой строки.
        val accepted = needed.l.new ?: IpNew(
            needed.name,
            needed.l.unit.ifBlank { "pcs" },
            "",
            0.0,
            1.0,
        )
        CreateIngredientSheet(
            accepted,
            pn(needed.price) * (1 - k),
            ops,
            { id, _, _, _ ->
                needed.ingredientId = id
                needed.remember = true
                needed.via = "manual"
                creating.value = null
            },
            { creating.value = null },
        )
    }
    // The refusal alert stays until it is dismissed, which clears refused.
    refused.value?.let { reason -> SRefusedAlert(reason) { refused.value = null } }
}
