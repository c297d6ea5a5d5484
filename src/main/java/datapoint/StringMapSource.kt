package datapoint

/**
 * Provides string key-value pairs
 */
public interface StringMapSource {

    /**
     * Being a Map, each key maps to at most one value.
     */
    public fun asMap() : Map<String, String>
}
