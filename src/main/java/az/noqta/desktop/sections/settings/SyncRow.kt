package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/**
 * One sync conflict: an order field that the hub and the cloud both changed. Each value comes with
 * its source and time; [kept] is the one that won, [lost] the one overwritten.
 */
internal class SyncRow(o: JsonObject) {
    val created: String = o.s("created_at")
    val orderLabel: String = o.s("order_label").ifBlank { "#" + o.s("order_id") }
    val fieldLabel: String = o.s("field")
    val cloudValue: String = o.s("cloud_value")
    val hubValue: String = o.s("hub_value")
    private val cloud = Triple(cloudValue, "cloud", o.s("cloud_at"))
    private val hub = Triple(hubValue, "hub", o.s("hub_at"))
    val kept: Triple<String, String, String> = if (o.s("kept") == "hub") hub else cloud
    val lost: Triple<String, String, String> = if (o.s("kept") == "hub") cloud else hub
}
