package app.cache

import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Generic function for fetching data with caching.
 *
 * @param keys The keys to fetch
 * @param cacheControl The cache strategy to use
 * @param fetch Function to get data from cache - returns map of found items
 * @param load Function to get data from network - returns Result
 * @return Flow of item lists
 */
fun <T> fetchingRequest(
    keys: Collection<Long>,
    cacheControl: CacheControl,
    fetch: (Collection<Long>) -> Map<Long, T>,
    load: suspend (List<Long>) -> Result<List<T>>,
): Flow<List<T>> {
    // A Result without data yields an empty list, so a failed load shows up only as missing items.
    return when (cacheControl) {
        CacheControl.IGNORE -> {
            flow {
                // Empty keys skip the network call entirely.
                if (keys.isEmpty()) {
                    emit(emptyList())
                    return@flow
                }
                val result = load(keys.toList())
                emit(result.data ?: emptyList())
            }
        }

        CacheControl.CACHE_FIRST -> {
            flow {
                val cachedMap = fetch(keys)
                val cachedList = cachedMap.values.toList()

                // This is emitted even when empty, so collectors always receive a first value.
                emit(cachedList)
                val missingKeys = keys - cachedMap.keys
                if (missingKeys.isNotEmpty()) {
                    val networkResult = load(missingKeys)
                    // Holds only the items for missing keys, not merged with the cached ones.
                    emit(networkResult.data ?: emptyList())
                }
            }
        }

        CacheControl.COMBINED -> {
            flow {
                val cachedMap = fetch(keys)
                val missingKeys = keys - cachedMap.keys

                if (missingKeys.isNotEmpty()) {
                    val networkResult = load(missingKeys)
                    // Network items come before cached ones, not in key order.
                    val combined = (networkResult.data ?: emptyList()) + cachedMap.values.toList()
                    emit(combined)
                } else {
                    emit(cachedMap.values.toList())
                }
            }
        }
    }
}
