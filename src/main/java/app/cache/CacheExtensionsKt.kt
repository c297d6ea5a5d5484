package app.cache

import datapoint.Result
import app.cache2.LongKeyCache

/**
 * Returns cached value if present, otherwise calls loader.
 */
suspend fun <T> LongKeyCache<T>.getOrLoad(
    key: Long,
    loader: suspend (Long) -> Result<T>,
): Result<T> {
    // The loaded value is not put into the cache here.
    return get(key)
        ?.let { Result.Success(it) }
        ?: loader(key)
}

/**
 * Get cached values and load missing keys from loader, combining both.
 */
suspend inline fun <reified T> LongKeyCache<T>.getAndLoadMissing(
    keys: Collection<Long>,
    loader: suspend (List<Long>) -> Result<List<T>>,
): Result<List<T>> {
    if (keys.isEmpty()) return Result.Success(emptyList())
    val cached = get(keys)
    // Fast path when every key was found in the cache.
    if (cached.size == keys.size) return Result.Success(cached.values.toList())
    val missing = keys - cached.keys
    // Duplicate keys can reach here. For keys [1, 1] with 1 cached, sizes are 1 vs 2, yet nothing
    // is missing.
    if (missing.isEmpty()) return Result.Success(cached.values.toList())
    val result = loader(missing)
    return when (result) {
        is Result.Success -> {
            val data = result.data.orEmpty()
            // Loaded items come first, then the cached ones.
            val combined = data + cached.values.toList()
            // A blank message becomes null.
            Result.Success(
                data = combined,
                code = result.code,
                message = result.message?.ifBlank { null },
            )
        }

        is Result.Error -> {
            // Cached values are attached only when the error carries data; otherwise data stays
            // null.
            val cachedData = result.data?.plus(cached.values.toList())
            Result.Error(
                error = result.error,
                data = cachedData,
                apiErrors = result.apiErrors,
                code = result.code,
                message = result.message?.ifBlank { null },
            )
        }

        is Result.Loading -> {
            val data = result.data?.plus(cached.values.toList())
            Result.Loading(data)
        }
    }
}

/**
 * Returns all cached values, or calls loader if cache is empty.
 */
suspend fun <T> LongKeyCache<T>.getOrLoadAll(
    loader: suspend () -> Result<List<T>>,
): Result<List<T>> {
    val cached = getAll()
    // A single cached entry is enough to skip the loader, even if other entries were never cached.
    return if (cached.isNotEmpty()) {
        Result.Success(cached.values.toList())
    } else {
        loader()
    }
}

/**
 * Update cached value if present, putting new value.
 */
fun <T> LongKeyCache<T>.updateIfPresent(key: Long, update: (T) -> T) {
    // A missing key leaves the cache unchanged, and update is not called.
    get(key)?.let { put(key, update(it)) }
}

/**
 * Put a value computed from the current cached value, which may be missing.
 */
fun <T> LongKeyCache<T>.setCached(key: Long, update: (T?) -> T) {
    // update receives null when the key is absent.
    put(key, update(get(key)))
}
