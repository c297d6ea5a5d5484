/*
 * Binds one key of a SimpleDataStore to a typed SimpleStoreValue by pairing a reader with a
 * writer. Each reader returns its default when the key is missing, and each writer builds the JSON
 * form that the matching reader expects.
 */
package app.datastore2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

fun SimpleDataStore.boolStore(key: String, defaultValue: Boolean = false) = SimpleStoreValue<Boolean>(
    store = this,
    key = key,
    toValue = { it.readBoolean(defaultValue) },
    toElement = Boolean::writeBoolean,
)

fun SimpleDataStore.longListStore(key: String, defaultValue: List<Long> = emptyList()) = SimpleStoreValue<List<Long>>(
    store = this,
    key = key,
    toValue = { it.readLongList(defaultValue) },
    toElement = List<Long>::writeLongList,
)

/**
 * Every call makes a new SimpleStoreValue, but all of them share the "hidden_notes" key and the
 * same store.
 */
fun SimpleDataStore.hiddenNotes() =
    longListStore("hidden_notes")

fun SimpleDataStore.stringStore(key: String, defaultValue: String = "") = SimpleStoreValue<String>(
    store = this,
    key = key,
    toValue = { it.readString(defaultValue) },
    toElement = String::writeString,
)

/**
 * A missing key or JSON null gives the default, but an array or object throws from jsonPrimitive.
 */
private fun JsonElement?.readBoolean(defaultValue: Boolean): Boolean =
    this?.jsonPrimitive?.booleanOrNull ?: defaultValue

private fun Boolean.writeBoolean(): JsonElement = JsonPrimitive(this)

/**
 * For example, [1,2] reads as listOf(1L, 2L). Any item that is not a numeric primitive throws
 * instead of falling back to the default.
 */
private fun JsonElement?.readLongList(defaultValue: List<Long>): List<Long> =
    this?.jsonArray?.map { it.jsonPrimitive.long } ?: defaultValue

private fun List<Long>.writeLongList() : JsonElement = buildJsonArray {
    for (value in this@writeLongList) add(value)
}

/**
 * contentOrNull is null only for JSON null, so a stored number such as 5 reads back as "5".
 */
private fun JsonElement?.readString(defaultValue: String): String =
    this?.jsonPrimitive?.contentOrNull ?: defaultValue

private fun String.writeString(): JsonElement = JsonPrimitive(this)
