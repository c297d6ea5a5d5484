/*
 * Runs searches through a data point named "search" whose loader sends a GET request to the search
 * endpoint. search wraps its arguments in SearchParameters. canStartPersonalChats runs the
 * defaultParameters search and reduces the result to whether more than one user came back.
 * clearCache evicts the entry for that same default search.
 */
package repository.search

import com.belbero.model.search.SearchEntries
import com.belbero.model.search.SearchType
import datapoint.CompatibilityMode
import datapoint.Result
import datapoint.dataPoint
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import request.dsl.addHeaderList
import request.dsl.addObjectHeader
import request.dsl.addStringHeader

class SearchRepository : KoinComponent {
    private val dataSource: HttpClient by inject()

    internal val dataPoint = dataPoint<SearchParameters, SearchEntries>(dataSource, "search") {
        setLoader { params, client ->
            val response = client.get("search") {
                // The enum name is lowercased, so USER is sent as "user".
                parameter("type", params.type.name.lowercase())
                addStringHeader("query", params.query)
                parameter("limit", params.limit.toString())
                // Query and cursor go in headers, while type and limit go in URL query parameters.
                addObjectHeader("cursor", params.cursor)

                // Collection values are sent as a header list with null elements dropped. Any
                // other value becomes a URL query parameter.
                params.additionalParams.forEach { (key, value) ->
                    when (value) {
                        is Collection<*> -> addHeaderList(key, value.filterNotNull())
                        else -> parameter(key, value)
                    }
                }
            }

            // A non-success status throws before body decoding is attempted.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }

            response.body<SearchEntries>()
        }
    }

    internal suspend fun search(
        type: SearchType = SearchType.ALL,
        query: String = "",
        limit: Int = 5,
        cursor: String? = null,
        additionalParams: Map<String, Any> = emptyMap(),
    ): Result<SearchEntries> {
        val params = SearchParameters(type, query, limit, cursor, additionalParams)
        return dataPoint.asResult(params)
    }

    suspend fun canStartPersonalChats(forced: Boolean): Result<Boolean> {
        // With a limit of two, a count above one means both slots were filled.
        val params = defaultParameters

        val result = dataPoint.asResult(params) {
            if (forced) {
                // A forced call passes a fresh random key with 5000 ms. A normal call reuses one
                // fixed key with one hour, which is 3,600,000 ms, and relaxed compatibility.
                addEvict(UUID.randomUUID().toString()) { 5000L }
            } else {
                addEvict("reasonably_long") { 1.hours.inWholeMilliseconds }
                setCompatibility(CompatibilityMode.RELAXED)
            }
        }

        // Each variant keeps its code. Error and Loading map their optional data the same way.
        // Blank messages become null.
        return when (result) {
            is Result.Success -> Result.Success(
                result.data.users.size > 1,
                result.code,
                result.message.takeUnless { it.isNullOrBlank() },
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.users.size > 1 },
                result.apiErrors,
                result.code,
                result.message.takeUnless { it.isNullOrBlank() },
            )
            is Result.Loading -> Result.Loading(result.data?.let { it.users.size > 1 })
        }
    }

    /**
     * This evicts only the entry for defaultParameters, not results stored under other parameters.
     */
    fun clearCache() {
        val params = defaultParameters
        dataPoint.evict(params)
    }
}
