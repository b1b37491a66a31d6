package az.noqta.desktop.sections.menu

// A second version of the products table's action cell (cols[7] of ProductsTable in
// MenuProducts.kt): six icon buttons, which do not fit the column's 112 dp, and a delete icon
// dimmed by az.noqta.desktop.api.ItemUsage, which exists nowhere. The table uses the first-commit
// cell MenuProductsProductsTableClosure6x8 (stop, edit and a "more" menu) instead; the back end
// still refuses to delete a product that is in use.

/*
        MCell(this, cols[7]) {
            // This is checked per row during composition, so each row's delete state comes from
            // its own item.
            val deleteBlocked = az.noqta.desktop.api.ItemUsage.isBlocked(m)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MIconBtn(Icons.Outlined.Inventory2, NQ.teal700, { onStock(m) })
                MIconBtn(Icons.Outlined.ModeEdit, NQ.teal700, { onEdit(m) })
                // The same ".menu-techcard" key drives both the plan requirement and the hint, so
                // they stay in step.
                MIconBtn(Icons.Outlined.AssignmentLate, NQ.ink2, { onTech(m) }, needFeat = techNeed, hintKey = ".menu-techcard")
                MIconBtn(Icons.Outlined.History, NQ.ink2, { onHistory(m) })
                // Modifier groups (product options).
                MIconBtn(Icons.Outlined.Tune, NQ.teal700, { onMods(m) })
                // When deletion is blocked the icon is dimmed and shows the reason as a tooltip.
                MIconBtn(
                    Icons.Outlined.Delete, NQ.danger, { onDelete(m) },
                    modifier = Modifier.alpha(if (deleteBlocked) 0.38f else 1f),
                    tip = if (deleteBlocked) tr("menu_item_delete_blocked_by_admin") else null,
                )
            }
        }
*/
