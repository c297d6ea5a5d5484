package fetch

/**
 * What a fetch yields: undecoded data ([SourceFetchResult]) or a ready image ([ImageFetchResult]).
 */
interface FetchResult
