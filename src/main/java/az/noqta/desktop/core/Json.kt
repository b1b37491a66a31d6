/*
 * Reads values out of Gson trees without throwing: each reader turns a missing, JSON null or
 * mistyped value into an empty string, zero, false or an empty object or array. Numbers, booleans
 * and strings are converted into one another, so the same field reads the same whether it arrives
 * as text or as a number. The object shortcuts just fetch the key and pass the element to those
 * readers. The later function forms and longer names only forward to them, so every form follows
 * the same rules.
 */
package az.noqta.desktop.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Tolerant JsonElement helpers: a missing or mistyped value yields a safe default
// instead of throwing.

fun JsonElement?.obj(): JsonObject = if (this != null && isJsonObject) asJsonObject else JsonObject()

fun JsonElement?.arr(): JsonArray = if (this != null && isJsonArray) asJsonArray else JsonArray()

/**
 * Entries that are not objects are dropped, so [1, {}, "x"] yields a list with one empty object.
 */
fun JsonElement?.objs(): List<JsonObject> =
    arr().filter { it.isJsonObject }.map { it.asJsonObject }

fun JsonElement?.str(): String = when {
    this == null || isJsonNull -> ""
    // A number whose text ends in ".0" loses that suffix, so a parsed 3.0 reads as "3" while 2.5
    // stays "2.5"; arrays and objects come back as their JSON text.
    isJsonPrimitive -> with(asJsonPrimitive) { if (isNumber) asNumber.toString().removeSuffix(".0") else asString }
    else -> this.toString()
}

fun JsonElement?.dbl(): Double = when {
    this == null || isJsonNull -> 0.0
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
 * Truncates toward zero (2.9 gives 2, -2.9 gives -2); NaN gives 0 and values beyond Int range
 * clamp to its limits.
 */
fun JsonElement?.int(): Int = dbl().toInt()

fun JsonElement?.long(): Long = dbl().toLong()

fun JsonElement?.bool(): Boolean = when {
    this == null || isJsonNull -> false
    isJsonPrimitive -> with(asJsonPrimitive) {
        when {
            isBoolean -> asBoolean
            isNumber -> asDouble != 0.0
            else -> asString.trim().lowercase() in setOf("1", "true", "yes", "on")
        }
    }
    // A non-empty array or object counts as true, an empty one as false.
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
 * A key holding an empty string still counts as present; only an absent key or JSON null does not.
 */
fun JsonObject.present(key: String): Boolean = get(key)?.let { !it.isJsonNull } ?: false

// Call forms of the helpers above, as f(json, key) / f(element); the same rules apply.
@JvmName("objOf") fun obj(e: JsonElement?): JsonObject = e.obj()
@JvmName("arrOf") fun arr(e: JsonElement?): JsonArray = e.arr()
@JvmName("objsOf") fun objs(e: JsonElement?): List<JsonObject> = e.objs()
@JvmName("strOf") fun str(e: JsonElement?): String = e.str()
@JvmName("dblOf") fun dbl(e: JsonElement?): Double = e.dbl()
@JvmName("intOf") fun int(e: JsonElement?): Int = e.int()
@JvmName("longOf") fun long(e: JsonElement?): Long = e.long()
@JvmName("boolOf") fun bool(e: JsonElement?): Boolean = e.bool()
/**
 * On the JVM each extension above compiles to a static method with the same parameters as its
 * function form, so the distinct JvmName keeps the two from clashing.
 */
@JvmName("sOf") fun s(o: JsonObject, key: String): String = o.s(key)
@JvmName("dOf") fun d(o: JsonObject, key: String): Double = o.d(key)
@JvmName("iOf") fun i(o: JsonObject, key: String): Int = o.i(key)
@JvmName("bOf") fun b(o: JsonObject, key: String): Boolean = o.b(key)
@JvmName("oOf") fun o(o: JsonObject, key: String): JsonObject = o.o(key)
@JvmName("aOf") fun a(o: JsonObject, key: String): JsonArray = o.a(key)
@JvmName("osOf") fun os(o: JsonObject, key: String): List<JsonObject> = o.os(key)
@JvmName("snOf") fun sn(o: JsonObject, key: String): String? = o.sn(key)
@JvmName("presentOf") fun present(o: JsonObject, key: String): Boolean = o.present(key)

// Longer names for the same helpers, in both forms.
fun JsonElement?.int_(): Int = int()
@JvmName("int_Of") fun int_(e: JsonElement?): Int = e.int()
/**
 * On a non-null JsonElement, Gson's member asString wins over this extension and throws on arrays
 * and objects; only a nullable receiver reaches this version.
 */
fun JsonElement?.asString(): String = str()
fun JsonObject.jsonArray(key: String): JsonArray = a(key)
fun JsonObject.jsonObject(key: String): JsonObject = o(key)
fun JsonObject.jsonString(key: String): String = s(key)
fun JsonObject.jsonDouble(key: String): Double = d(key)
fun JsonObject.jsonInt(key: String): Int = i(key)
fun JsonObject.jsonBoolean(key: String): Boolean = b(key)
@JvmName("jsonArrayOf") fun jsonArray(o: JsonObject, key: String): JsonArray = o.a(key)
@JvmName("jsonObjectOf") fun jsonObject(o: JsonObject, key: String): JsonObject = o.o(key)
@JvmName("jsonStringOf") fun jsonString(o: JsonObject, key: String): String = o.s(key)
@JvmName("jsonDoubleOf") fun jsonDouble(o: JsonObject, key: String): Double = o.d(key)
@JvmName("jsonIntOf") fun jsonInt(o: JsonObject, key: String): Int = o.i(key)
@JvmName("jsonBooleanOf") fun jsonBoolean(o: JsonObject, key: String): Boolean = o.b(key)
fun getBool(o: JsonObject, key: String): Boolean = o.b(key)

/** The nested object under [key], or null when it is absent or not an object. */
fun getObject(o: JsonObject, key: String): JsonObject? = o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
