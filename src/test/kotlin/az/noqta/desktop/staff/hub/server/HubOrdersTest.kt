/*
 * Unit tests of HubOrders on a HubStore in a temp directory. The store is seeded with the cached
 * menu-list and hub/ordertypes entries the hub would have mirrored. One test checks the price of a
 * sized item under an order type's percentage markup. The other checks that adding to an existing
 * line starts a new line.
 */
package az.noqta.desktop.staff.hub.server

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The hub's order rules on its own store, with the menu and order types it mirrored. */
class HubOrdersTest {
    private val owner = HubIdentity("owner", 1, "Owner", 1, "Mərkəz", true, true, true, true)

    private fun hub(menu: String, types: String = "{}"): HubOrders {
        val store = HubStore(Files.createTempDirectory("hub").toFile())
        // Both entries are wrapped under result, the same shape as the mirrored responses.
        store.put("cache:panel/menu-list", """{"result":$menu}""")
        store.put("cache:hub/ordertypes", """{"result":{"types":$types}}""")
        return HubOrders(store, { it }, {})
    }

    @Test fun `a size without its own price keeps the base price the order type already adjusted`() {
        val lines = hub("""[{"id":1,"title_az":"Çay","price":10,"sizes":[{"k":2,"name_az":"Böyük"}]}]""", """{"dine_in":{"price_pct":10}}""")
            .resolveCart("""[{"id":1,"qty":1,"size":2}]""")!!
        // The only order type, dine_in, adds 10 percent and takes the base price of 10 to 11. Size
        // 2 has no price of its own, so the line keeps 11.0.
        assertEquals(11.0, lines.getJSONObject(0).getDouble("price"))
    }

    @Test fun `portions added to a line the kitchen already has go on a new line`() {
        val orders = hub("""[{"id":1,"title_az":"Çay","price":2}]""")
        val made = orders.createManual(owner, "T1", "", null, """[{"id":1,"qty":1}]""").json.getJSONObject("result")
        val items = orders.addItems(owner, made.get("id").toString(), """[{"id":1,"qty":1}]""").json.getJSONObject("result").getJSONArray("items")
        // Creating with qty 1 and then adding qty 1 of the same item gives two lines of 1, not one
        // line of 2.
        assertEquals(listOf(1, 1), (0 until items.length()).map { items.getJSONObject(it).getInt("qty") })
    }
}
