/*
 * Wraps a map from string keys to non-null values of any type.
 */
package messaging

class DataMap(
    val values: Map<String, Any>
)
