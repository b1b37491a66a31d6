package az.noqta.desktop.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Tolerant JsonElement helpers: a missing or mistyped value yields a safe default
// instead of throwing.

fun JsonElement?.obj(): JsonObject = if (this != null && isJsonObject) asJsonObject else JsonObject()

fun JsonElement?.arr(): JsonArray = if (this != null && isJsonArray) asJsonArray else JsonArray()

fun JsonElement?.objs(): List<JsonObject> =
    arr().filter { it.isJsonObject }.map { it.asJsonObject }

fun JsonElement?.str(): String = when {
    this == null || isJsonNull -> ""
    // Gson stores whole numbers read as doubles as 12.0; dropping the ".0" makes that "12". A
    // value like 12.5 is unchanged.
    isJsonPrimitive -> with(asJsonPrimitive) { if (isNumber) asNumber.toString().removeSuffix(".0") else asString }
    else -> this.toString()
}

fun JsonElement?.dbl(): Double = when {
    this == null || isJsonNull -> 0.0
    // Strings accept a comma as the decimal mark, so "1,5" gives 1.5. Unparsable text gives 0.0.
    isJsonPrimitive -> with(asJsonPrimitive) {
        when {
            isNumber -> asDouble
            isBoolean -> if (asBoolean) 1.0 else 0.0
            else -> asString.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        }
    }
    else -> 0.0
}

/**
 * This truncates toward zero (2.9 gives 2, -2.9 gives -2). Out-of-range values saturate at the Int
 * limits.
 */
fun JsonElement?.int(): Int = dbl().toInt()

fun JsonElement?.long(): Long = dbl().toLong()

/**
 * Strings count as true only for 1, true, yes or on, ignoring case. Arrays and objects count as
 * true when non-empty.
 */
fun JsonElement?.bool(): Boolean = when {
    this == null || isJsonNull -> false
    isJsonPrimitive -> with(asJsonPrimitive) {
        when {
            isBoolean -> asBoolean
            isNumber -> asDouble != 0.0
            else -> asString.trim().lowercase() in setOf("1", "true", "yes", "on")
        }
    }
    isJsonArray -> asJsonArray.size() > 0
    isJsonObject -> asJsonObject.size() > 0
    else -> false
}

// JsonObject field shortcuts.
fun JsonObject.s(key: String): String = get(key).str()
fun JsonObject.d(key: String): Double = get(key).dbl()
fun JsonObject.i(key: String): Int = get(key).int()
fun JsonObject.b(key: String): Boolean = get(key).bool()
fun JsonObject.o(key: String): JsonObject = get(key).obj()
fun JsonObject.a(key: String): JsonArray = get(key).arr()
fun JsonObject.os(key: String): List<JsonObject> = get(key).objs()

/** String or null when absent/blank. */
fun JsonObject.sn(key: String): String? = s(key).ifBlank { null }

/**
 * A JSON null counts as absent here, while s() returns "" for both null and a missing key.
 */
fun JsonObject.present(key: String): Boolean = get(key)?.let { !it.isJsonNull } ?: false
