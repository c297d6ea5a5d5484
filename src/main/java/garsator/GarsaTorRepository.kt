/*
 * Loads pages of a group tag's users over HTTP through a cached data point and saves each loaded
 * page into the user repository. loadMembers wraps its arguments in GarsaTorParameters, and the
 * forced flag chooses the fetch policy. On a load, the loader from configureDataPoint sends the
 * request and its success hook stores the users.
 */
package garsator

import com.belbero.model.DataEnvelope
import com.belbero.model.user.User
import datapoint.DataPointBuilder
import datapoint.Result
import datapoint.OperationPolicyBuilder
import datapoint.dataPoint
import datapoint.evictAfterHour
import datapoint.useNeverMode
import datapoint.useRelaxedMode
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import app.di5.UserRepository

internal class GarsaTorRepository : KoinComponent {

    /**
     * Resolved lazily from Koin, on first use in the success hook.
     */
    val userRepository by inject<UserRepository>()

    /**
     * get() is resolved from Koin as soon as the repository is constructed.
     */
    private val membersCache = dataPoint<GarsaTorParameters, List<User>>(
        get(),
        DATA_POINT_KEY,
        ::configureDataPoint
    )

    fun refresh() {
        // Drops every cached page for all tags, not just one.
        membersCache.evictAll()
    }

    suspend fun loadMembers(
        tagId: Long,
        pageSize: Int,
        cursor: Long?,
        forced: Boolean
    ): Result<List<User>> {
        return membersCache.asResult(
            parameter = GarsaTorParameters(
                tagId = tagId,
                pageSize = pageSize,
                cursor = cursor,
            ),
            policiesBuilder = { configureResult(forced, this) }
        )
    }

    private fun configureResult(
        forceFetch: Boolean,
        statusViewModel: OperationPolicyBuilder<GarsaTorParameters, List<User>>,
    ) {
        // Forced picks never mode and otherwise relaxed mode; both paths then set hourly eviction.
        if (forceFetch) {
            statusViewModel.useNeverMode()
        } else {
            statusViewModel.useRelaxedMode()
        }
        statusViewModel.evictAfterHour()
    }

    private fun configureDataPoint(
        builder: DataPointBuilder<GarsaTorParameters, List<User>>,
    ) {
        builder.setLoader { parameters, ApiClient ->
            val request = HttpRequestBuilder().apply {
                url("group_tags/${parameters.tagId}/users")
                parameter("limit", parameters.pageSize)
                // A null cursor sends no cursor parameter at all.
                parameters.cursor?.let { parameter("cursor", it) }
                method = HttpMethod.Get
            }

            val response = HttpStatement(request, ApiClient).execute()

            // Non-2xx statuses throw before the body is read, so an error body is never decoded as
            // a user list.
            if (!response.status.isSuccess()) throw ResponseException(
                response,
                response.request.url.toString()
            )

            // Unwraps the DataEnvelope and returns only its data list.
            response.body<DataEnvelope<List<User>>>().data
        }

        // Each successful load also writes its users into the shared user repository.
        builder.setOnSuccess { _, value ->
            userRepository.saveUsers(value.value)
        }
    }

    private companion object {
        const val DATA_POINT_KEY = "tag_members"
    }
}
