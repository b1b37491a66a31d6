package az.noqta.desktop.sections.stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.openFilesDialog
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The branch's supplier invoices with what is paid and due; one opens with its documents and payments. */
@Composable
fun InvoiceDocsSheet(branchId: Int, onClose: () -> Unit) {
    val open = remember { mutableStateOf<Int?>(null) }
    val (state, reload) = rememberLoad(branchId) { Api.get("panel/invoice-docs", mapOf("branch_id" to branchId)) }
    val id = open.value
    DSheet(wt("doc_title"), onClose, width = 720.dp) {
        if (id != null) {
            DButton(wt("back")) { open.value = null; reload() }
            DocOne(id)
        } else DLoad(state, reload) {
            val list = it.objs()
            if (list.isEmpty()) Text(wt("doc_none"), style = inter(13.sp, color = NQ.gray))
            list.forEach { o ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.white)
                        .clickable { open.value = i(o, "id") }.padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${s(o, "invoice_no").ifEmpty { "#" + i(o, "id") }} · ${s(o, "supplier_name").ifEmpty { "—" }}",
                            style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                        Text(SF.dmy(s(o, "invoice_date")), style = inter(12.sp, color = NQ.gray))
                    }
                    Text(sm(d(o, "total")), style = inter(13.sp, color = NQ.black))
                    SBadge(if (d(o, "due") > 0.004) wt("doc_due") + " " + sm(d(o, "due")) else wt("doc_paid"),
                        if (d(o, "due") > 0.004) NQ.orange else STone.ok)
                }
            }
        }
    }
}

/** One invoice: its documents (add more), its payments and a payment form for what is due. */
@Composable
private fun DocOne(id: Int) {
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("cash") }
    val drawer = remember { mutableStateOf(false) }
    val (state, reload) = rememberLoad(id, tick.value) { Api.get("panel/invoice-docone", mapOf("id" to id)) }
    DLoad(state, reload) {
        val o = obj(it)
        Text("${s(o, "invoice_no").ifEmpty { "#$id" }} · ${s(o, "supplier_name")}", style = inter(15.sp, FontWeight.SemiBold, NQ.black))
        Text("${wt("doc_total")}: ${sm(d(o, "total"))} · ${wt("doc_paid")}: ${sm(d(o, "paid"))} · ${wt("doc_due")}: ${sm(d(o, "due"))}",
            style = inter(13.sp, color = NQ.text2))
        Text(wt("doc_files"), style = inter(13.sp, FontWeight.SemiBold, NQ.black))
        a(o, "files").forEach { f -> DocFile(id, str(f)) }
        DButton(wt("doc_add"), Icons.Outlined.AttachFile, loading = busy.value) {
            val picked = openFilesDialog(wt("doc_add"), docExts)
            if (picked.isNotEmpty()) {
                busy.value = true
                scope.launch(block = InvoiceDocsDocOneClosure3x3x1x1(id, picked, tick, busy))
            }
        }
        o.os("payments").forEach { p ->
            Text("${SF.at(s(p, "at"))} · ${wt("pay_" + s(p, "method"))} · ${sm(d(p, "amount"))}", style = inter(12.sp, color = NQ.gray))
        }
        if (d(o, "due") > 0.004) {
            SPayRow(wt("doc_amount"), wt("doc_pay"), amount, method, busy.value, extra = {
                if (method.value == "cash") DCheck(wt("doc_from_drawer"), drawer.value, onChange = { drawer.value = it })
            }) {
                busy.value = true
                scope.launch(block = InvoiceDocsDocOneClosure3x6x3x1x1(id, method.value, if (drawer.value && method.value == "cash") "1" else "0", amount, tick, busy))
            }
        }
    }
}

/** The document types an invoice keeps (photos and PDFs). */
private val docExts = listOf("jpg", "jpeg", "png", "pdf")

/** One document: a picture's thumbnail (a name for a PDF); a click opens it in the system viewer. */
@Composable
private fun DocFile(id: Int, name: String) {
    val scope = rememberCoroutineScope()
    val isImage = name.substringAfterLast('.').lowercase() in listOf("jpg", "jpeg", "png")
    val thumb = produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, id, name) {
        if (isImage) value = Api.bytes("panel/invoice-docfile", mapOf("id" to id, "f" to name))?.let { b ->
            withContext(Dispatchers.Default) { InvoiceDocsDocFileClosure1x1x1x1(b).invoke(this) }
        }
    }
    Row(
        Modifier.clickable { scope.launch(block = InvoiceDocsDocFileClosure2x1x1(id, name)) }.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        thumb.value?.let { Image(it, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))) }
        Text(name, style = inter(13.sp, color = NQ.teal))
    }
}
