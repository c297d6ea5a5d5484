package app.cache

/**
 * Selects how fetchingRequest mixes cache lookups with network loads.
 */
enum class CacheControl {
    /** Ignore cache and load from network */
    IGNORE,

    /** Return cached data first, then fetch from network if missing */
    CACHE_FIRST,

    /** Fetch from both cache and network, combine results */
    COMBINED,
}
