/*
 * Keeps a permission list in a state flow, loaded from ConfigStore when the object starts and
 * updated from the profile/permissions endpoint. launchUpdate writes a fetched list to both the
 * flow and the store, and on failure falls back to the stored list. features exposes non-null
 * lists as sets. refresh clears both the flow and the store.
 */
package app.config

import com.belbero.model.DataEnvelope
import datapoint.applyRetryDelay
import datapoint.fetchSuspendWith
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object Config : KoinComponent {
    /**
     * SupervisorJob keeps one failed launch from cancelling later launches on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val permissions = MutableStateFlow<List<String>?>(null)
    private val profileService by inject<HttpClient>()
    private val configStore by inject<ConfigStore>()
    init {
        scope.launch {
            permissions.value = configStore.firstValue()
        }
    }
    val features: Flow<Set<String>> = permissions
        .asStateFlow()
        .transform {
            // Null is dropped, so collectors only see loaded lists.
            if (it != null)
                emit(it.toSet())

        }

    fun hasFeature(feature: String): Boolean {
        // Before the first load, or after refresh, this is false for every feature.
        return (permissions.value ?: emptyList()).contains(feature)
    }


    suspend fun refresh() {
        permissions.value = null
        configStore.replaceData(emptyList())
    }

    fun launchUpdate() = scope.launch {
        // Read before the fetch, so applyRetryDelay is only used when nothing was stored yet.
        val hasPermissions = configStore.firstValue().isNotEmpty()
        fetchSuspendWith({
            val response = profileService.get("profile/permissions")
            // Any non-2xx status is reported as a failure
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<String>>>().data
        }) {

            setOnSuccess {
                permissions.value = it.data
                configStore.replaceData(it.data)
            }
            setOnError {
                // After refresh the stored list is empty, so this resets the flow to empty.
                permissions.value = configStore.firstValue()
                Logger.e(it.error, "Error getting permissions")
            }

            if (!hasPermissions) {
                applyRetryDelay()
            }
        }
    }

    // Starts an update and suspends until it has finished
    suspend fun awaitUpdate() {
        launchUpdate().join()
    }
}
