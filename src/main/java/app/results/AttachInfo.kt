package app.results

/**
 * A result that one screen hands to the screens waiting on it through [ScreenResults].
 */
interface AttachInfo
