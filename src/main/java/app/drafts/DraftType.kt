/*
 * A saved draft carries its last update time; a scheduled draft carries its next send time.
 */
package app.drafts

import org.joda.time.DateTime

sealed interface DraftType {
    class SavedDraftType(
        val lastUpdatedAt: DateTime,
    ) : DraftType

    class ScheduledDraftType(
        val nextSendAt: DateTime,
    ) : DraftType
}
