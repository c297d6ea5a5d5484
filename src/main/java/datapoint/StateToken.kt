package datapoint

/**
 * Pairs a fetcher state with a token string and is private to this file.
 */
private class StateToken(
    val state: FetcherState,
    val token: String
)
