/*
 * Keeps the list of accounts as one JSON array in a StateDataStore named "accounts", starting from
 * an empty list. The inline serializer treats an empty file as an empty list and writes nothing
 * for an empty list, so the two paths round-trip. profile reads the current list and searches the
 * workspace profiles of all accounts for a user id.
 */
package com.belbero.repository.account

import android.content.Context
import androidx.datastore.core.Serializer
import com.belbero.model.account.Account
import com.belbero.model.user.User
import app.datastore2.StateDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

class AccountDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope
) : StateDataStore<List<Account>>(
    context,
    name = "accounts",
    serializer = object : Serializer<List<Account>> {
        private val serializer = ListSerializer(Account.serializer())
        override val defaultValue: List<Account>
            get() = emptyList()

        override suspend fun readFrom(input: InputStream): List<Account> {
            val bytes = input.readBytes()
            if (bytes.isEmpty()) {
                return defaultValue
            }
            // The whole stream is read first, so a non-empty file is decoded as UTF-8 text holding
            // a JSON array of accounts.
            return json.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
        }

        override suspend fun writeTo(t: List<Account>, output: OutputStream) {
            // The default value is not written; an empty file reads back as the default.
            if (t != defaultValue) {
                output.write(json.encodeToString(serializer, t).toByteArray())
            }
        }
    },
    scope = scope,
    initialValue = emptyList()
) {
    // Accounts and their workspaces are scanned in stored order, and the first profile whose id
    // matches wins; the result is null when nothing is stored or no profile has that id.
    suspend fun profile(userId: Long): User? {
        val account = firstValue()
        return account.flatMap { it.workspaces }
            .map { it.profile }
            .firstOrNull { it.id == userId }
    }
}
