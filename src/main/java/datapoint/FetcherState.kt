/*
 * Labels a fetcher's activity: default, connecting or updating.
 */
package datapoint

enum class FetcherState {
    DEFAULT,
    CONNECTING,
    UPDATING
}
