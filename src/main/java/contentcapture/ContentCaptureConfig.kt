/*
 * Holds a global enabled flag, true by default, settable only from its companion.
 */
package contentcapture

interface ContentCaptureConfig {
    companion object {
        var enabled = true
            private set
    }
}
