/*
 * Keeps each user's drafts, keyed by a Long user id, as one JSON map through FileDataStore, with
 * the empty map stored as an empty file. Every public read and update takes the same Mutex, so
 * read-modify-write steps run one after another. The Mutex is not reentrant, so a predicate or
 * transform that calls back into this store would wait forever. Only removeDraft emits on
 * draftsFlow. clearAllSynced launches in the given scope and returns its Job instead of
 * suspending.
 */
package datastore.draft

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.FileDataStore
import app.phone.emitIfNotNull
import app.phone.isLongDefined
import com.belbero.draft.Draft
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DraftDataStore(
    context: Context,
    json: Json,
    private val scope: CoroutineScope,
) : FileDataStore<Map<Long, Set<Draft>>>(
    context = context,
    fileName = "message_draft3",
    serializer = object : Serializer<Map<Long, Set<Draft>>> {
        override val defaultValue: Map<Long, Set<Draft>>
            get() = emptyMap()

        private val serializer = MapSerializer(Long.serializer(), SetSerializer(Draft.serializer()))

        override suspend fun readFrom(input: InputStream): Map<Long, Set<Draft>> {
            val bytes = input.readBytes()

            // An empty file decodes to the empty map, which matches writeTo writing no bytes for
            // it.
            return if (bytes.isEmpty()) {
                defaultValue
            } else {
                json.decodeFromString(serializer, bytes.decodeToString())
            }
        }

        override suspend fun writeTo(t: Map<Long, Set<Draft>>, output: OutputStream) {
            // The default value is kept as an empty file
            if (t != defaultValue) {
                output.write(
                    json.encodeToString(
                        serializer,
                        t,
                    ).encodeToByteArray(),
                )
            }
        }
    },
    scope = scope,
) {

    private val mutex = Mutex()

    // With no replay and no buffer, emit suspends until every current collector takes the draft,
    // and a draft emitted with no collectors is lost.
    private val draftsChannel = MutableSharedFlow<Draft>()

    val draftsFlow: SharedFlow<Draft>
        get() = draftsChannel

    // User keys stay in the map even when every draft in their set was synced, leaving empty sets.
    fun clearAllSynced() = scope.launch {
        mutex.withLock {
            updateData { drafts ->
                drafts.mapValues { (_, draftList) ->
                    draftList.filterNot { it.isSynced }.toSet()
                }
            }
        }
    }

    suspend fun findDraft(userId: Long, predicate: (Draft) -> Boolean): Draft? {
        return mutex.withLock {
            val drafts = data.first()
            val userDrafts = drafts[userId].orEmpty()
            userDrafts.find(predicate)
        }
    }

    suspend fun removeDraft(userId: Long, predicate: (Draft) -> Boolean): Draft? {
        var result: Draft? = null

        // An unknown userId still gets an entry, an empty set, even when nothing matches.
        mutex.withLock {
            updateData { drafts ->
                val userDrafts = drafts[userId].orEmpty()
                val match = userDrafts.find(predicate)
                val updated = if (match != null) {
                    result = match
                    userDrafts - match
                } else {
                    userDrafts
                }
                drafts + (userId to updated)
            }
        }

        // The emit runs after the lock is released, so a slow collector does not block other store
        // calls.
        draftsChannel.emitIfNotNull(result)

        return result
    }

    suspend fun updateDraft(userId: Long, transform: (Draft) -> Draft) {
        mutex.withLock {
            updateData { drafts ->
                val userDrafts = drafts[userId].orEmpty()
                // Drafts that the transform makes equal merge in the set. For example, three
                // drafts where two map to the same value leave two.
                drafts + (userId to userDrafts.map(transform).toSet())
            }
        }
    }

    suspend fun upsertDraft(userId: Long, draft: Draft) {
        mutex.withLock {
            updateData { drafts ->
                val userDrafts = drafts[userId].orEmpty()
                // Same draft id, or same chat / thread message while neither draft is scheduled
                val existingDraft = userDrafts.firstOrNull { item ->
                    (draft.draftId.isLongDefined() && draft.draftId == item.draftId) ||
                            (draft.chatId.isLongDefined() && draft.chatId == item.chatId && !draft.isScheduled && !item.isScheduled) ||
                            (draft.threadMessageId.isLongDefined() && draft.threadMessageId == item.threadMessageId && !draft.isScheduled && !item.isScheduled)
                }

                // Only the first match is replaced. Other drafts matching the same rule stay
                // beside the new one.
                val updatedDrafts = userDrafts.toMutableSet().apply {
                    if (existingDraft != null) {
                        remove(existingDraft)
                    }

                    add(draft)
                }

                drafts + (userId to updatedDrafts)
            }
        }
    }

    suspend fun upsertOrReplaceLatest(userId: Long, batch: List<Draft>): List<Draft> {
        // associateBy keeps the last draft for each draftId, so duplicate ids in the batch reduce
        // to one entry at the first id's position.
        val replacements = batch.associateBy { it.draftId }.toMutableMap()

        mutex.withLock {
            updateData { drafts ->
                val existing = drafts[userId].orEmpty()

                val updatedExisting = existing.mapNotNull { current ->
                    val replacement = replacements[current.draftId]
                    if (replacement != null) {
                        // The stored draft is dropped, and its merge with the incoming one takes
                        // the incoming one's slot.
                        replacements[current.draftId] = current.merge(replacement)
                        null
                    } else {
                        current
                    }
                }

                val finalSet = updatedExisting.toSet() + replacements.values

                drafts + (userId to finalSet)
            }
        }

        // Returns the merged or new drafts in batch order. For example, if the store holds id 1
        // and the batch is [1a, 2b], it stores and returns merge(old 1, 1a) and then 2b.
        return replacements.values.toList()
    }
}
