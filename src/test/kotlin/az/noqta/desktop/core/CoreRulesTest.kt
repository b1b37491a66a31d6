/*
 * Plain unit checks of core rules, without UI. They cover translation lookup and format strings,
 * TokenBox sealing, plan locks, ShopMath amount handling, and how Session.from derives role,
 * branch and permissions from a login JSON.
 */
package az.noqta.desktop.core

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreRulesTest {

    @Test
    fun `web wording wins in wt, app wording in tr, the key when neither has it`() {
        I18n.setLanguage("en")
        // wt prefers the web wording and tr the app wording; each falls back to the other table,
        // and then to the key itself.
        assertEquals("web both", wt("both"))
        assertEquals("app both", tr("both"))
        assertEquals("web only", tr("only_web"))
        assertEquals("app only", wt("only_app"))
        assertEquals("missing_key", wt("missing_key"))
        assertEquals("3 of 5", wt("count", 3, 5))
        // In fmt, %% gives a literal percent, so "%%s" prints as "%s" and is not treated as a
        // placeholder.
        assertEquals("a b %s 50%", I18n.fmt("%s %s %%s 50%%", "a", "b"))
    }

    @Test
    fun `a sealed session opens again and a changed seal does not`() {
        val sealed = TokenBox.seal("""{"token":"t-1"}""")
        // The sealed text must not contain the token in plain form.
        assertFalse(sealed.contains("t-1"))
        assertEquals("""{"token":"t-1"}""", TokenBox.open(sealed))
        // Changes the sixth character from the end to A, or to B if it already was A, keeping the
        // length, so opening must detect the change.
        val flipped = sealed.substring(0, sealed.length - 6) + (if (sealed[sealed.length - 6] == 'A') 'B' else 'A') + sealed.takeLast(5)
        assertThrows<Exception> { TokenBox.open(flipped) }
        // Unsealed plain JSON is refused as well.
        assertThrows<Exception> { TokenBox.open("""{"token":"t-1"}""") }
    }

    @Test
    fun `a lock applies only with a plan, tabs before sections, pages and login by their ids`() {
        val locks = PlanInfo(tabs = mapOf("cash" to "pro"), sections = mapOf("cash" to "max", "stats" to "pro"),
            pages = mapOf("hall" to "start"), actions = mapOf("login" to "max"))
        // With no plan set, no lock applies, even to ids that have one.
        assertNull(locks.needFor("cash"))
        val p = locks.copy(plan = "lite")
        // cash is locked both as a tab and as a section; the tab's "pro" wins over the section's
        // "max".
        assertEquals("pro", p.needFor("cash"))
        assertEquals("pro", p.needFor("stats"))
        // hall is found among pages and login among actions.
        assertEquals("start", p.needFor("hall"))
        assertEquals("max", p.needFor("login"))
        // An id with no entry anywhere has no lock.
        assertNull(p.needFor("kitchen"))
    }

    @Test
    fun `shop amounts parse, bound and price by the unit's ruler`() {
        assertTrue(ShopMath.isShop(" Shop "))
        // A comma reads as a decimal point, and litres become thousandths: 16.555 gives 16555. A
        // gram suffix on a kg item is taken as grams: 250.
        assertEquals(16555, ShopMath.parseAmount("16,555", "l"))
        assertEquals(250, ShopMath.parseAmount("250g", "kg"))
        assertEquals(3.03, ShopMath.linePrice(1.005, 3000))
        // One gram over MAX_GRAMS is refused.
        assertFalse(ShopMath.validAmount(2.0, ShopMath.MAX_GRAMS + 1, "kg"))
        // The trailing letter is dropped and the bare leading dot gets a zero.
        assertEquals("0.5", ShopMath.filterAmountInput(".5x", "m"))
        assertEquals(0.7, ShopMath.levelRatio(10.0, null, 1, 30.0))
        // A map entry for the key "1" changes the result from the 0.7 given without one to 0.8.
        assertEquals(0.8, ShopMath.levelRatio(10.0, mapOf("1" to 8.0), 1, 30.0))
    }

    @Test
    fun `sessions from each role pick their branch and permissions`() {
        fun session(json: String) = Session.from(JsonParser.parseString(json).asJsonObject, "tok")
        val owner = session("""{"role":"owner","uid":1,"branch_id":4}""")
        assertTrue(owner.isOwner)
        // An owner has no branch until one is chosen; the login's branch_id is ignored, and
        // selectedBranchId 7 is used.
        assertNull(owner.branch)
        assertEquals(7, owner.copy(selectedBranchId = 7).branch)
        val manager = session("""{"role":"employee","staff_role":"manager","branch_id":4,"perms":[]}""")
        assertTrue(manager.isManager)
        assertEquals(4, manager.branch)
        // A manager with an empty perms list is refused hall.
        assertFalse(manager.can("hall"))
        // No role in the JSON gives "employee", can_hall 0 turns hall off, and with no perms array
        // can() allows anything.
        val waiter = session("""{"branch_id":4,"can_hall":0}""")
        assertEquals("employee", waiter.role)
        assertFalse(waiter.canHall)
        assertTrue(waiter.can("anything"))
        // The terminal flag plus role branch and pin_terminal 1 make a PIN terminal that is not an
        // employee and keeps branch 4.
        val venue = Session.from(JsonParser.parseString("""{"role":"branch","branch_id":4,"pin_terminal":1}""").asJsonObject, "tok", terminal = true)
        assertTrue(venue.pinTerminal && venue.isTerminal && !venue.isEmployee)
        assertEquals(4, venue.branch)
    }
}
