package app.datastore2

import android.content.Context
import app.json.joda.createJson
import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DataStoreRegistry : KoinComponent {

    private val context: Context by inject()

    /**
     * SupervisorJob stops one store's failing coroutine from cancelling the scope all stores
     * share. The stores' file work runs on IO: the request headers block their thread until the
     * token store answers, so on a two-core device two requests on Default's threads would leave
     * no Default thread for the store.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val json = createJson()

    private val registeredStores = mutableMapOf<String, DataStore<*>>()

    suspend fun clear(): Boolean = withContext(Dispatchers.Default) {
        val state = runCatching {
            // Only FileDataStore instances are reset; resets run concurrently and all are awaited.
            coroutineScope {
                registeredStores.values.mapNotNull { dataStore ->
                    if (dataStore is FileDataStore<*>) {
                        launch { dataStore.resetData() }
                    } else null
                }.joinAll()
            }
            true
        }.getOrDefault(false)

        state
    }

    @Suppress("UNCHECKED_CAST")
    fun <S : DataStore<T>, T> getOrCreate(key: String, block: (Context, CoroutineScope, Json) -> S): S {
        val existing = registeredStores[key]
        // The first store built for a key wins and later blocks never run; asking for another type
        // under that key fails where the result is used.
        if (existing != null) return existing as S

        val created = block.invoke(context, scope, json)
        registeredStores[key] = created
        return created
    }
}
