/*
 * Records one content capture event as an id, a timestamp, its type and an optional view
 * structure.
 */
package contentcapture

import androidx.core.view.ViewStructureCompat

internal data class ContentCaptureEvent(
    val id: Int,
    val timestamp: Long,
    val type: ContentCaptureEventType,
    val structureCompat: ViewStructureCompat?
)
