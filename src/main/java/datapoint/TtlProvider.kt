/*
 * Gives a Long time-to-live for each parameter; identified by key.
 */
package datapoint

interface TtlProvider<in P> {
    fun computeTtl(parameter: P) : Long

    val key: String
}
