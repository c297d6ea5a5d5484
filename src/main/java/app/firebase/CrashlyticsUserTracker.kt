/*
 * Copies a tracked user's id, email and optional company name into Crashlytics keys and Analytics
 * user properties on each track call.
 */
package app.firebase

import app.analytics.analytics
import app.tracking.TrackingListener
import app.tracking.TrackingUser
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsUserTracker : TrackingListener {

    private val crashlytics = FirebaseCrashlytics.getInstance()

    init {
        // Constructing the tracker plants a Timber tree that logs to this same Crashlytics
        // instance, and each new instance plants another tree.
        Timber.plant(CrashlyticsLogTree(crashlytics))
    }

    override fun track(data: TrackingUser) {
        crashlytics.setUserId(data.userId.toString())
        crashlytics.setCustomKey("email", data.userEmail)
        data.userCompanyName?.let { crashlytics.setCustomKey("company_name", it) }

        val analytics = Firebase.analytics
        analytics.setUserId(data.userId.toString())
        analytics.setUserProperty("email", data.userEmail)
        data.userCompanyName?.let { analytics.setUserProperty("company_name", it) }
    }
}
