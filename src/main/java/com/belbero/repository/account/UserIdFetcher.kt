/*
 * Resolves the current user's profile ID for a company from the workspaces of the stored accounts.
 * When exactly one workspace matches the company, its profile ID is returned at once. Otherwise an
 * optional GET to the "workspace" endpoint, keyed by entity type and ID, may supply the ID, and
 * the first matching workspace and then -1 serve as fallbacks. The request runs inside
 * fetchSuspend, and its result is cut down to a Result holding only the user ID.
 */
package com.belbero.repository.account

import com.belbero.model.account.Workspace
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Resolves the profile ID of the current user within a company, asking the
 * server ("workspace" endpoint) when the stored accounts are ambiguous.
 */
class UserIdFetcher : KoinComponent {

    private val accountRepository: AccountDataStore by inject()
    private val httpClient: HttpClient by inject()

    /**
     * The value string is what gets sent as the entity_type query parameter.
     */
    enum class EntityType(val value: String) {
        USER("user"),
        TASK("task"),
        CHAT("chat"),
        THREAD("thread"),
        THREAD_MESSAGE("thread_message")
    }

    /**
     * Both fields default to null, so a response missing either key still deserializes; only
     * userId is read.
     */
    @Serializable
    private class WorkspaceIds(
        @SerialName("user_id") val userId: Long? = null,
        @SerialName("company_id") val companyId: Long? = null
    )

    suspend fun findUserId(
        companyId: Long?,
        entityId: Long? = null,
        entityType: EntityType? = null
    ): Long {
        /**
         * Flattens the workspaces of every stored account into one list before filtering by
         * company.
         */
        val workspaces = accountRepository.firstValue().flatMap { it.workspaces }

        val foundWorkspaces = mutableListOf<Workspace>()
        workspaces.forEach { workspace ->
            if (workspace.company.id == companyId) {
                foundWorkspaces.add(workspace)
            }
        }

        /**
         * For example, two workspaces for company 7 or none at all both go to the server. The
         * caller reads data whatever the Result kind, so an Error or Loading result that carries a
         * user ID still wins over the local fallback.
         */
        if (foundWorkspaces.size == 1) {
            return foundWorkspaces.single().profile.id
        } else {
            // Several or no matching workspaces: ask the server, then fall back to the first match
            return userByEntity(entityId, entityType).data
                ?: (foundWorkspaces.firstOrNull()?.profile?.id ?: -1)
        }
    }

    private suspend fun userByEntity(
        entityId: Long?,
        entityType: EntityType?,
    ): Result<Long?> =
        if (entityId == null || entityType == null) {
            // Without both the entity ID and the type, no request is made, and the null data sends
            // the caller to its local fallback.
            Result.Success(null)
        } else {
            val result = fetchSuspend {
                val httpRequest = HttpRequestBuilder().apply {
                    url("workspace")
                    parameter("entity_type", entityType.value)
                    parameter("id", entityId)
                    method = HttpMethod.Get
                }

                val networkResponse = HttpStatement(httpRequest, httpClient).execute()
                // A non-success status is thrown rather than parsed as a WorkspaceIds body, so it
                // surfaces through fetchSuspend.
                if (networkResponse.status.isSuccess()) {
                    networkResponse.body<WorkspaceIds>()
                } else {
                    throw ResponseException(
                        response = networkResponse,
                        cachedResponseText = networkResponse.request.url.toString()
                    )
                }
            }
            // Keep only the user ID; blank messages become null
            when (result) {
                is Result.Success -> Result.Success(
                    result.data.userId,
                    result.code,
                    result.message?.takeIf { it.isNotBlank() }
                )
                is Result.Error -> Result.Error(
                    result.error,
                    result.data?.userId,
                    result.apiErrors,
                    result.code,
                    result.message?.takeIf { it.isNotBlank() }
                )
                is Result.Loading -> Result.Loading(result.data?.userId)
            }
        }
}
