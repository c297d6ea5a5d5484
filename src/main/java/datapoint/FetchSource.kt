package datapoint

import kotlinx.coroutines.flow.Flow

/**
 * Source of data for a given parameter
 */
public interface FetchSource<P, R> {

    /**
     * Key of the source
     */
    public val key: String

    /**
     * Fetches data for the given parameter
     */
    public fun fetch(parameter: P): Flow<R>


    /**
     * Whether data should be prefetched
     */
    public fun isPrefetch() : Boolean
}
