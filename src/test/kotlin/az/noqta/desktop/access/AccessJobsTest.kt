/*
 * Exercises each access screen on its own, with a Ctx for the owner on branch 1. It then checks
 * the effect in BackendStub's records or by a fresh login call. Before each test the owner signs
 * in and ctx is built; after each test the session is logged out. The stub is shared, so records
 * persist between tests. Assertions therefore find records by a distinctive value or compare
 * counts taken before the action. The helpers wait for text, type into the nth editable field and
 * look up stub records.
 */
package az.noqta.desktop.access

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.access.AuditScreen
import az.noqta.desktop.sections.access.BranchesScreen
import az.noqta.desktop.sections.access.RolesScreen
import az.noqta.desktop.sections.access.StaffMealsScreen
import az.noqta.desktop.sections.access.StaffScreen
import az.noqta.desktop.sections.access.VenueLoginScreen
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.saveFileChooser
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The access section's jobs, each through its route's screen against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class AccessJobsTest {
    private val stub = BackendStub.shared()
    private lateinit var ctx: Ctx

    @BeforeEach fun owner() = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json))
        // Owner session, branch id 1, empty route.
        ctx = Ctx(AppState.session!!, 1, "")
    }

    @AfterEach fun out() = runBlocking { AppState.logout() }

    /**
     * With yes = false it waits for the text to disappear, which is how the tests see that a
     * dialog has closed.
     */
    private fun ComposeUiTest.seen(text: String, yes: Boolean = true) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }
    /**
     * The index counts every editable node on screen in composition order, including any open
     * dialog's fields. Clearing first replaces a prefilled value instead of appending to it.
     */
    private fun ComposeUiTest.type(i: Int, text: String) = onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(text) }
    private fun ComposeUiTest.until(ok: () -> Boolean) = waitUntil(timeoutMillis = 5_000, condition = ok)
    /**
     * Compares by toString, so an Int id matches whatever type the stub stored; it returns null
     * when no record matches, which the delete checks rely on.
     */
    private fun rec(res: String, key: String, v: Any?) = stub.records(res).firstOrNull { it[key].toString() == v.toString() }
    /**
     * Checks credentials through Api rather than the UI and returns whether the back end accepted
     * them.
     */
    private fun canSignIn(phone: String, password: String) = runBlocking { Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).ok }

    @Test fun `an employee is created with a role and a PIN, then given a login`() = runComposeUiTest {
        // An empty code makes the back end assign one; the returned code is what the new
        // employee's role field must hold.
        val code = runBlocking { Api.post("panel/role-save", mapOf("code" to "", "name_az" to "Barmen", "perms" to "pay")).json }
            .asJsonObject["code"].asString
        setContent { StaffScreen(ctx) }
        seen("Waiter")
        onNodeWithText("staff_add_btn").performClick()
        // Fills fields 1 and 2 of the open add dialog; field 0 is left alone.
        type(1, "Leyla"); type(2, "Bar")
        // Opens the role picker, which shows the waiter role, then chooses the role just created;
        // onLast targets the picker's copy of each label.
        onAllNodesWithText("role_waiter").onLast().performClick(); onAllNodesWithText("Barmen").onLast().performClick()
        type(7, "4444")
        // The dialog's submit button has the same label as the button that opened it; the last
        // node is the dialog's.
        onAllNodesWithText("staff_add_btn").onLast().performClick()
        // One remaining button with that label means the dialog has closed.
        until { onAllNodesWithText("staff_add_btn").fetchSemanticsNodes().size == 1 }
        val e = rec("employee", "name", "Leyla")!!
        // The stub keeps the role by its code and the PIN as a string.
        assertEquals(code, e["role"]); assertEquals("4444", e["pin"])

        seen("employee_login_btn")
        onAllNodesWithText("employee_login_btn").onFirst().performClick()
        type(1, "551234567"); type(2, "leyla123")
        onNodeWithText("branch_save_btn").performClick()
        // The login dialog closing marks the save as done.
        seen("branch_save_btn", false)
        assertTrue(canSignIn("551234567", "leyla123"))
    }

    @Test fun `an employee's two-factor is reset and the employee deleted`() = runComposeUiTest {
        // Setup goes through Api: the employee is created and then given login access.
        val id = runBlocking { Api.post("panel/employee-create", mapOf("branch_id" to 1, "name" to "Aaron", "role" to "waiter")).json }
            .asJsonObject["id"].asInt
        runBlocking { Api.post("panel/employee-access-update", mapOf("id" to id, "login_phone" to "+994557654321", "login_password" to "x1")) }
        // Two-factor is flagged directly on the stored record, so the reset has something to
        // clear.
        stub.store.find("employee", id)!!["has_2fa"] = true
        setContent { StaffScreen(ctx) }
        seen("Aaron")
        onAllNodes(hasContentDescription("tt_twofa_reset")).onFirst().performClick()
        onAllNodesWithText("twofa_reset").onLast().performClick()
        // Polls the stub until the reset has cleared the flag.
        until { rec("employee", "id", id)!!["has_2fa"] == false }

        // Waits for the delete icons to be present again instead of assuming the list stayed
        // composed after the reset.
        until { onAllNodes(hasContentDescription("tt_delete")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasContentDescription("tt_delete")).onFirst().performClick()
        onNodeWithText("staff_delete_btn").performClick()
        seen("Aaron", false)
        // The record is gone from the stub, not only hidden in the list.
        assertEquals(null, rec("employee", "id", id))
    }

    @Test fun `a staff-meal limit is set and money given and repaid shows in the ledger`() = runComposeUiTest {
        setContent { StaffMealsScreen(ctx) }
        seen("sm_limit_label")
        // Field 0 is the limit input.
        type(0, "12")
        onNodeWithText("ot_save").performClick()
        // The typed "12" is stored as the Double 12.0.
        until { rec("staff-meal-limit", "branch_id", 1)?.get("limit") == 12.0 }
        // The shared stub may already hold money entries, so growth is measured from this count.
        val before = stub.records("staff-money").size
        seen("sm_do"); type(1, "20"); onNodeWithText("sm_do").performClick()
        until { stub.records("staff-money").size == before + 1 }
        // Switches the operation picker from cash advance to cash repayment; the last node with
        // the repay label is the menu option.
        seen("sm_do"); onAllNodesWithText("sm_op_advance_cash").onFirst().performClick(); seen("sm_op_repay_cash"); onAllNodesWithText("sm_op_repay_cash").onLast().performClick()
        type(1, "5"); onNodeWithText("sm_do").performClick()
        until { stub.records("staff-money").size == before + 2 }
        // The ledger shows the advance with a plus sign and the repayment as negative, both
        // formatted by moneyAzn.
        seen("+" + moneyAzn(20.0)); seen(moneyAzn(-5.0))
    }

    @Test fun `a role is created with permissions, edited and deleted`() = runComposeUiTest {
        setContent { RolesScreen(ctx) }
        // The add button starts disabled, so the test waits until it is enabled before clicking.
        until { onAllNodes(hasText("roles_add") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("roles_add").performClick()
        type(0, "Kassir")
        onAllNodesWithText("perm_pay").onLast().performClick(); onAllNodesWithText("perm_refund").onLast().performClick()
        onNodeWithText("bl_save").performClick()
        seen("bl_save", false)
        seen("Kassir")
        // The permissions are stored as a list in the order they were ticked.
        assertEquals(listOf("pay", "refund"), rec("role", "name_az", "Kassir")!!["perms"])

        // The newest role is the last row, so onLast edits it.
        onAllNodesWithText("menu_edit_btn").onLast().performClick()
        type(0, "Baş kassir")
        onNodeWithText("bl_save").performClick()
        seen("bl_save", false)
        seen("Baş kassir")
        // The first click opens the confirmation; the second hits the dialog's button, which has
        // the same label.
        onAllNodesWithText("menu_delete_btn").onLast().performClick()
        onAllNodesWithText("menu_delete_btn").onLast().performClick()
        seen("Baş kassir", false)
    }

    @Test fun `the staff list is exported to a CSV file`() = runComposeUiTest {
        runBlocking { Api.post("panel/employee-create", mapOf("branch_id" to 1, "name" to "Nigar Export", "role" to "waiter", "phone" to "+994551112233")) }
        // The temp file is deleted when the JVM exits.
        val file = java.io.File.createTempFile("staff", ".csv").apply { deleteOnExit() }
        // The chooser is replaced so the export writes to the temp file without a dialog; finally
        // puts back null, so later tests are not affected.
        saveFileChooser = { file }
        try {
            setContent { StaffScreen(ctx) }
            seen("Nigar Export")
            onNodeWithText("mac_export").performClick()
            // Export is asynchronous, so the test waits until the file has content.
            until { file.length() > 0 }
            val lines = file.readText().lines()
            // The header is label keys separated by semicolons.
            assertTrue(lines[0].contains("staff_full_name_label;staff_position_label"))
            assertTrue(lines.any { it.startsWith("Nigar Export;") && it.contains("+994551112233") })
        } finally { saveFileChooser = null }
    }

    @Test fun `the audit log lists the actions, filtered by text`() = runComposeUiTest {
        runBlocking {
            Api.post("panel/role-save", mapOf("code" to "", "name_az" to "Auditor", "perms" to "reports"))
            Api.post("panel/employee-create", mapOf("branch_id" to 1, "name" to "Zaur Audit", "role" to "waiter"))
        }
        setContent { AuditScreen(ctx) }
        // Both API calls made above appear as audit entries, listed by their paths.
        seen("panel/role-save"); seen("panel/employee-create")
        type(0, "Zaur Audit")
        onNodeWithText("audit_apply").performClick()
        // Filtering by the employee's name hides the role-save entry and keeps the employee-create
        // one.
        seen("panel/role-save", false)
        seen("panel/employee-create")
    }

    @Test fun `a branch is created as a copy of another, edited and deleted`() = runComposeUiTest {
        // A menu item on branch 1 gives the copy something to carry over.
        runBlocking { Api.post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Dolma")) }
        setContent { BranchesScreen(ctx) }
        seen("Mərkəz")
        onNodeWithText("branch_add_heading").performClick()
        type(1, "Bakı Filial"); type(2, "Xətai 3"); type(3, "121112233")
        // Opens the copy-menu picker, which starts at none, and chooses the source branch's
        // option, the last node with that title.
        onNodeWithText("branch_copy_menu_none").performClick(); onAllNodesWithText("Mərkəz").onLast().performClick()
        onNodeWithText("branch_add_submit").performClick()
        seen("branch_add_submit", false)
        seen("Bakı Filial")
        val id = rec("branch", "title", "Bakı Filial")!!["id"]
        // The copied item must carry the new branch's id, compared as strings.
        assertTrue(stub.records("menu").any { it["title_az"] == "Dolma" && it["branch_id"].toString() == id.toString() })

        onNodeWithText("Bakı Filial").performClick()
        type(1, "Bakı Filialı")
        onNodeWithText("branch_save_btn").performClick()
        seen("branch_save_btn", false)
        seen("Bakı Filialı")
        // Opens the first card's more-actions menu, then chooses delete and confirms.
        onAllNodes(hasContentDescription("branch_more_actions")).onFirst().performClick()
        onNodeWithText("branch_delete_btn").performClick()
        onAllNodesWithText("branch_delete_btn").onLast().performClick()
        seen("Bakı Filialı", false)
        assertEquals(null, rec("branch", "id", id))
    }

    @Test fun `a branch's venue login is set, signs in, and is removed`() = runComposeUiTest {
        // The copy points the screen at branch 2, which the wait confirms by its title.
        setContent { VenueLoginScreen(ctx.copy(branchId = 2)) }
        seen("Gənclik")
        type(0, "559998877"); type(1, "venue123")
        onNodeWithText("branch_save_btn").performClick()
        // The remove button showing marks the login as saved.
        seen("branch_remove_access_btn")
        assertTrue(canSignIn("559998877", "venue123"))

        onNodeWithText("branch_remove_access_btn").performClick()
        onAllNodesWithText("branch_remove_access_btn").onLast().performClick()
        seen("branch_remove_access_btn", false)
        // After removal the same credentials are refused.
        assertTrue(!canSignIn("559998877", "venue123"))
    }
}
