/*
 * Fetches, caches and edits the tags of a custom property through an HTTP API, keeping one
 * in-memory cache for each tag-property kind. Reads go through the shared tagsDataPoint, whose
 * loader turns a DataRequestBuilder into a GET query, can also read from the cache, and writes
 * every successful result back into it. The lookup methods check the cache first and ask the data
 * point only when the cache cannot answer. Create, edit and delete call the API directly through
 * fetchSuspendWith and update the cache on success, while assigning tags to an entity goes through
 * the task or user repository. Each method maps the Success, Loading and Error variants of Result
 * to its own value type.
 */
package app.repository2

import app.cache2.LongKeyCache
import datapoint.DataPoint
import datapoint.Result
import datapoint.dataPoint
import datapoint.retryUntilSuccess
import datapoint.fetchSuspendWith
import app.di5.UserRepository
import app.cache.CacheControl
import app.cache.fetchingRequest
import request.dsl.addObjectParam
import request.dsl.addPositiveLong
import app.task.errors.TaskRepository
import co.quateto.core.model.TagRequest
import com.belbero.model.DataEnvelope
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.task.TaskRequest
import com.belbero.model.user.request.UserRequestBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class CustomTagRepository() : KoinComponent {
    /**
     * Dependencies are resolved lazily by Koin on first access; httpClient is in fact read during
     * construction, because tagsDataPoint's initializer passes it to dataPoint.
     */
    private val userApi: UserRepository by inject()
    private val taskApi: TaskRepository by inject()
    private val httpClient: HttpClient by inject()

    /**
     * The two named qualifiers select separate cache instances, so a group tag and a custom tag
     * with the same id never overwrite each other.
     */
    private val groupTagCache: LongKeyCache<Tag> by inject(named("groupTagCache"))
    private val customTagCache: LongKeyCache<Tag> by inject(named("customTagCache"))

    /**
     * The when has no else branch, so it covers every TagPropertyId variant and must gain a branch
     * if a new kind is added.
     */
    private fun cacheFor(propertyId: TagPropertyId): LongKeyCache<Tag> = when (propertyId) {
        is TagPropertyId.GroupTags -> groupTagCache
        is TagPropertyId.Custom -> customTagCache
    }

    /**
     * Stores the tag under its own id in the cache for the given kind; createTag and editTag use
     * this to keep the cache in line with server responses.
     */
    fun cacheTag(model: Tag, propertyId: TagPropertyId) {
        val cache = cacheFor(propertyId)
        cache.put(model.id, model)
    }

    val tagsDataPoint: DataPoint<DataRequestBuilder, List<Tag>> =
        dataPoint(httpClient) {
            // The property id is interpolated into the path through its string form, so the URL
            // depends on how TagPropertyId prints.
            setLoader { request, client ->
                val url = "custom_properties/${request.propertyId}/custom_tags"

                val response: HttpResponse = client.get(url) {
                    val params = this.url.parameters
                    // The single requested id, if any, is added to the id list below by addPositiveLong:
                    // with ids [3, 5] and id 7, the query carries ids[]=3, ids[]=5 and ids[]=7. An id
                    // of -1 adds nothing.
                    params.appendAll("ids[]", request.ids.map { it.toString() })

                    // The exclusion list is sent only when non-empty, so plain id lookups carry no
                    // excluded_ids[] parameter.
                    if (request.excludedIds.isNotEmpty()) {
                        params.appendAll("excluded_ids[]", request.excludedIds.map { it.toString() })
                    }
                    // The cursor is sent whenever it is set, with or without an exclusion list.
                    params.addObjectParam("cursor", request.cursorId)

                    params.addObjectParam("query", request.query)
                    // The limit is always sent, including on id lookups that never set it
                    // explicitly.
                    params.append("limit", request.limit.toString())
                    params.addPositiveLong("ids[]", request.id)
                }

                // A non-success status is thrown as ResponseException with the response and the
                // request URL, so the data point sees a failure rather than an empty list.
                if (response.status.isSuccess()) {
                    response.body<DataEnvelope<List<Tag>>>().data
                } else {
                    throw ResponseException(
                        response,
                        response.request.url.toString()
                    )
                }
            }

            // This fetch answers from the cache of the request's kind, returning only the
            // requested ids that are present, as a list.
            addFetch("cache_fetch", false) { request ->
                cacheFor(request.propertyId).getManyAsync(request.ids).map { it.values.toList() }
            }

            retryUntilSuccess()

            // Every fetched tag is written into the cache of the request's kind, keyed by id, so
            // later cache reads find it.
            setOnSuccess { request, result ->
                val cache = cacheFor(request.propertyId)
                result.data.forEach { _ ->
                    cache.putAll(result.data.associateBy { it.id })
                }
            }
        }

    /**
     * The cache read is given as fetch and the data point request as the remote source;
     * CACHE_FIRST tells fetchingRequest how to combine them.
     */
    fun retrieveTagsById(propertyId: TagPropertyId, ids: List<Long>) = fetchingRequest(
        ids,
        cacheControl = CacheControl.CACHE_FIRST,
        fetch = { cacheFor(propertyId)[ids] }) {
        tagsDataPoint.asResult(DataRequestBuilder(propertyId, ids))
    }

    suspend fun fetchTagById(propertyId: TagPropertyId, tagId: Long): Result<Tag?> {
        val cache = cacheFor(propertyId)

        // The whole cache is scanned by each value's id, so a hit is returned at once and no
        // request is made.
        val filter = cache.getAll().filter { it.value.id == tagId }

        if (filter.values.isNotEmpty()) {
            return Result.Success(filter.values.firstOrNull())
        }

        // On a cache miss the data point is asked for that single id, and its list result is
        // reduced to its first element.
        return when (val cand = tagsDataPoint.asResult(DataRequestBuilder(propertyId, id = tagId))) {
            is Result.Success -> {
                val v = cand.data.firstOrNull()

                // An empty list from the server gives Success with null, and a blank message is
                // turned into null.
                Result.Success(v, cand.code, cand.message?.takeIf { it.isNotBlank() })
            }

            is Result.Loading -> {
                val v = cand.data?.firstOrNull()

                Result.Loading(v)
            }

            is Result.Error -> {
                val v = cand.data?.firstOrNull()

                Result.Error(cand.error, v, cand.apiErrors, cand.code, cand.message?.takeIf { it.isNotBlank() })
            }
        }
    }

    suspend fun tagsByExcludedIds(
        cursorId: Long?,
        propertyId: TagPropertyId,
        excludedIds: List<Long>,
        query: String,
        limit: Int
    ): Result<List<Tag>> {
        val cache = cacheFor(propertyId)

        // Cached entries are filtered by key against the exclusions, and by name against the query.
        val filter = cache.getAll().filter { !excludedIds.contains(it.key) && it.value.name.contains(query, ignoreCase = true) }

        // The cached matches were taken before this request, so tags the request puts in the cache
        // are not counted twice here; Loading and Error are passed through unchanged.
        return when (val result = tagsDataPoint.asResult(
            DataRequestBuilder(
                propertyId = propertyId,
                excludedIds = excludedIds,
                query = query,
                limit = limit,
                cursorId = cursorId
            )
        )) {
            is Result.Success -> {
                // Fetched tags are checked against the exclusions again locally before merging.
                val fetched = result.data.filter {
                    !excludedIds.contains(it.id)
                }

                val l = (filter.values.toList() + fetched)

                // Cached matches come first, so distinctBy keeps the cached copy of a duplicate
                // id: with limit 2, cached [1] and fetched [1, 2, 3], the result is [1, 2].
                val list = l.distinctBy { it.id }.take(limit)

                Result.Success(list)
            }

            is Result.Loading -> {
                result
            }

            is Result.Error -> {
                result
            }
        }
    }

    suspend fun tagsByIds(
        propertyId: TagPropertyId,
        ids: List<Long>
    ): Result<List<Tag>> {
        // An empty id list returns an empty Success without touching the cache or the network.
        if (ids.isEmpty()) return Result.Success(listOf())

        val cache = cacheFor(propertyId)
        val cached = cache[ids]
        val intersect = cached.values.toList()

        // Only ids the cache lacks are requested: with ids [1, 2, 3] and tags 1 and 3 cached, the
        // request asks for [2].
        val missingIds = ids - cached.keys
        if (missingIds.isEmpty())
            return Result.Success(intersect)

        val request = DataRequestBuilder(propertyId, missingIds)

        // A success returns cached tags first, then fetched ones, so the order can differ from the
        // order of ids.
        return when (val result = tagsDataPoint.asResult(request)) {
            is Result.Error -> result
            is Result.Loading -> result
            is Result.Success -> Result.Success(intersect + result.data)
        }
    }

    suspend fun deleteTag(propertyId: TagPropertyId, id: Long): Result<Unit> {
        return fetchSuspendWith({
            val url = "custom_properties/${propertyId}/custom_tags/${id}"

            // The property id and tag id are both path segments; no body is sent.
            val response: HttpResponse = httpClient.delete(url)

            if (response.status.isSuccess()) {
                response.body<Unit>()
            } else {
                throw ResponseException(response, response.request.url.toString())
            }
        }) {
            setOnSuccess {
                // The tag is dropped from the cache only after the server confirms the delete.
                cacheFor(propertyId).remove(id)
            }
        }
    }

    suspend fun createTag(propertyId: TagPropertyId, request: TagRequest): Result<Tag> {
        return fetchSuspendWith({
            val url = "custom_properties/${propertyId.toString()}/custom_tags"

            // The TagRequest is the POST body, and the created tag comes back inside a
            // DataEnvelope.
            val response: HttpResponse = httpClient.post(url) { setBody(request) }
            if (response.status.isSuccess()) {
                val dataEnvelope = response.body<DataEnvelope<Tag>>()

                dataEnvelope.data
            } else {
                throw ResponseException(response, response.request.url.toString())
            }
        }) {
            setOnSuccess {
                // The tag as returned by the server, with its server-assigned id, is what gets
                // cached.
                cacheTag(it.data, propertyId)
            }
        }
    }

    suspend fun editTag(propertyId: TagPropertyId, id: Long, request: TagRequest): Result<Tag> {
        return fetchSuspendWith({
            val url = "custom_properties/${propertyId}/custom_tags/${id}"

            // The edit is a PUT of the full TagRequest to the tag's own path.
            val response: HttpResponse = httpClient.put(url) { setBody(request) }
            if (response.status.isSuccess()) {
                val dataEnvelope = response.body<DataEnvelope<Tag>>()

                dataEnvelope.data
            } else {
                throw ResponseException(response, response.request.url.toString())
            }
        }) {
            setOnSuccess {
                // The cached entry for this id is replaced by the server's version of the edited
                // tag.
                cacheTag(it.data, propertyId)
            }
        }
    }

    /**
     * Only TASK and USER entities are handled; any other type yields an Error without a request.
     * For USER, the property's field is also sent, as the request's field.
     */
    suspend fun editTags(property: Property, ids: List<Long>, entityId: Long): Result<Unit> {
        val result: Result<*> = when (property.entityType) {
            EntityType.TASK -> taskApi.editById(
                id = entityId, request = TaskRequest(
                    properties = listOf(
                        PropertyRequest(
                            id = property.id,
                            value = ids
                        )
                    )
                )
            )

            EntityType.USER ->
                userApi.editById(
                    entityId = entityId, card = UserRequestBody(
                        properties = listOf(
                            PropertyRequest(
                                id = property.id,
                                value = ids,
                                field = property.field
                            )
                        )
                    )
                )

            else -> Result.Error<Unit>(IllegalArgumentException("Неизвестный Entity type"))
        }

        // Whatever the entity repository returns is reduced to Unit, keeping code, apiErrors and
        // error, turning a blank message into null, and keeping data only as the presence of a
        // value.
        return when (result) {
            is Result.Success -> Result.Success(Unit, result.code, result.message?.takeIf { it.isNotBlank() })

            is Result.Loading -> Result.Loading(result.data?.let { Unit })

            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { Unit },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
        }
    }

    suspend fun doesTagExist(
        propertyId: TagPropertyId,
        ids: List<Long>,
        query: String
    ): Result<Boolean> {

        val cache = cacheFor(propertyId)
        // Only cached tags whose id is in ids take part; the name is not matched here.
        val filter = cache.getAll().filter { el -> ids.contains(el.value.id) }.values.toList()

        // If any of the ids is cached, the answer comes from the cache alone: with ids [4, 9],
        // only 4 cached and named "Red", query "red" gives true and query "blue" gives false, with
        // no request.
        if (filter.isNotEmpty())
            return Result.Success(
                filter.any { el ->
                    el.name.equals(
                        query,
                        ignoreCase = true
                    )
                }
            )

        // Otherwise the data point is asked for the ids with the query, and the same
        // case-insensitive name test is applied to its data in every Result variant.
        return when (val cand = tagsDataPoint.asResult(DataRequestBuilder(propertyId, ids, query))) {
            is Result.Success -> {
                Result.Success(
                    cand.data.any { el -> el.name.equals(query, ignoreCase = true) },
                    cand.code,
                    cand.message?.takeIf { it.isNotBlank() }
                )
            }

            is Result.Loading ->
                Result.Loading(
                    cand.data?.any { el -> el.name.equals(query, ignoreCase = true) }
                )


            is Result.Error ->
                Result.Error(
                    cand.error,
                    cand.data?.any { el -> el.name.equals(query, ignoreCase = true) },
                    cand.apiErrors,
                    cand.code,
                    cand.message?.takeIf { it.isNotBlank() }
                )


        }
    }
}
