package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.printing.MenuGroup
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.EmptyText
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
fun PrintersScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var printers by remember { mutableStateOf(PrinterStore.load()) }
    var editing by remember { mutableStateOf<PrinterConfig?>(null) }
    // Both lists stay empty when their request does not return ApiResult.Success, and the dialog
    // still opens with whatever chips remain.
    var menuGroups by remember { mutableStateOf(emptyList<String>()) }
    var listedGroups by remember { mutableStateOf(emptyList<String>()) }

    // Updates the on-screen list and persists it together, so the screen and PrinterStore hold the
    // same list.
    fun save(list: List<PrinterConfig>) {
        printers = list
        PrinterStore.save(list)
    }

    // Bölmə seçimləri üçün menyu şöbələrini və menyu qruplarını yüklə.
    LaunchedEffect(Unit) {
        (StaffNet.repository.menuList(branchId.toString()) as? ApiResult.Success)?.data
            ?.mapNotNull { it.department?.trim()?.takeIf(String::isNotEmpty) }
            ?.let { menuGroups = it }
        (StaffNet.repository.menuGroupList() as? ApiResult.Success)?.data
            ?.map { it.name }?.let { listedGroups = it }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("tech_printers"), onBack = onBack) {
            // The new config joins the list only when the dialog saves it; cancelling discards it.
            DButton(tr("printer_add"), Icons.Outlined.Add, kind = BtnKind.Primary) { editing = PrinterConfig(name = tr("printer_default_name")) }
        }
        DScroll(Modifier.widthIn(max = 860.dp)) {
            Text(tr("printers_lead"), style = inter(13.sp, color = NQ.gray))
            if (printers.isEmpty()) EmptyText(tr("desk_staff_empty"))
            for (p in printers) {
                DCard {
                    printerCard(scope, p, editing)
                }
            }
        }
    }

    // The dialog is shown while editing is non-null, and each of its callbacks sets editing back
    // to null to close it.
    editing?.let { p ->
        val groups = MenuGroup.chips(listedGroups, menuGroups, p.departments)
        // Saving replaces the printer whose id matches c.id, or appends c when no printer has that
        // id.
        PrinterDialog(p, groups, { c ->
            save(if (printers.any { it.id == c.id }) printers.map { if (it.id == c.id) c else it } else printers + c); editing = null
        }, {
            // Silmə: bu printeri siyahıdan çıxar və dialoqu bağla.
            save(printers.filterNot { it.id == p.id }); editing = null
        }, { c -> onPrinterAction(scope, c) }) { editing = null }
    }
}
