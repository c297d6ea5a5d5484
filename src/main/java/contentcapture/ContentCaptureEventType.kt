/*
 * Names the two event kinds: a view appearing or disappearing.
 */
package contentcapture

internal enum class ContentCaptureEventType {
    VIEW_APPEAR,
    VIEW_DISAPPEAR
}
