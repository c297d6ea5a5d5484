package datapoint

/**
 * Implemented here by EvictAfterPolicy, which calls its lambda on every evictTime request.
 */
public interface EvictPolicy<P> {

    /**
     * Key of the policy
     */
    public val key: String

    /**
     * Time after which stored data is evicted
     */
    public fun evictTime(parameter: P): Long
}
