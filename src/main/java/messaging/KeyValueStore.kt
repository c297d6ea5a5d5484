/*
 * Declares suspending reads by key; only the string read may return null.
 */
package messaging

interface KeyValueStore {

    suspend fun getString(key: String): String?

    suspend fun getLong(key: String): Long
}
