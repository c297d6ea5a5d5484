package datapoint

/**
 * Pairs a fetcher state with a token string and is internal to this module.
 */
internal class StateToken(
    val state: FetcherState,
    val token: String
)
