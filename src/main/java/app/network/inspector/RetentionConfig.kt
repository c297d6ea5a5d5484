package app.network.inspector

import android.content.Context

/**
 * RetentionConfig holds configuration for collecting network inspection information.
 *
 * The default retention policies are set as follows:
 * 1. Retention is set to 1 week.
 * 2. A notification will be shown.
 */
class RetentionConfig @JvmOverloads constructor(
    context: Context,
    var showNotification: Boolean = true,
    retentionPeriod: RetentionPeriod = RetentionPeriod.ONE_WEEK
)
