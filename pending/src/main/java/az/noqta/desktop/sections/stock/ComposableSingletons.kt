/*
 * Keeps ready-made composable lambdas as vals of two objects, so each is created once when its
 * object initializes and is reused on every read. The first object holds a column content that
 * shows a missing-branch empty state, plus two row contents that draw nothing; the second turns a
 * Ctx into one stock screen per lambda.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Store
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx

@Suppress("ktlint:standard:max-line-length")
object `ComposableSingletons$StockKitKt` {
    /**
     * Passes wt's text for the "branch_not_found" key, with the outlined store icon, to SEmpty.
     */
    internal val `lambda$155466342`: @Composable
    ColumnScope.() -> Unit = @Composable {
        SEmpty(
            title = wt("branch_not_found"),
            icon = Icons.Outlined.Store,
        )
    }

    // Empty slot content.
    internal val `lambda$_169943319`: @Composable
    RowScope.() -> Unit = @Composable {
    }

    // Empty slot content.
    internal val `lambda$1910343218`: @Composable
    RowScope.() -> Unit = @Composable {
    }
}

@Suppress("ktlint:standard:max-line-length")
object `ComposableSingletons$StockRoutesKt` {
    /**
     * Each lambda here passes the Ctx it receives, unchanged, to its screen and does nothing else.
     */
    internal val `lambda$337741332`: @Composable (Ctx) -> Unit = @Composable { c ->
        SuppliersScreen(c)
    }
    internal val `lambda$_170504690`: @Composable (Ctx) -> Unit = @Composable { c ->
        StockScreen(c)
    }
    internal val `lambda$630030863`: @Composable (Ctx) -> Unit = @Composable { c ->
        StockMovesScreen(c)
    }
    internal val `lambda$_2063865327`: @Composable (Ctx) -> Unit = @Composable { c ->
        StockCountScreen(c)
    }
    internal val `lambda$_462794221`: @Composable (Ctx) -> Unit = @Composable { c ->
        TransfersScreen(c)
    }
    internal val `lambda$_1263329774`: @Composable (Ctx) -> Unit = @Composable { c ->
        PurchaseOrdersScreen(c)
    }

    /**
     * Keeps no state between calls.
     */
    internal val `lambda$1430566416`: @Composable (Ctx) -> Unit = @Composable { c ->
        StockReportScreen(c)
    }
}
