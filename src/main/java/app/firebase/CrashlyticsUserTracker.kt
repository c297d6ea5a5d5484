package app.firebase

import app.analytics.analytics
import app.tracking.TrackingListener
import app.tracking.TrackingUser
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsUserTracker : TrackingListener {

    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Each new tracker passes another CrashlyticsLogTree to this call.
     */
    init {
        ll.a_2.a.t(CrashlyticsLogTree(crashlytics))
    }

    override fun track(data: TrackingUser) {
        // The same id and email go to both Crashlytics and Analytics.
        crashlytics.setUserId(data.id.toString())
        crashlytics.setCustomKey("email", data.email)
        // When companyName is null, nothing is set, so any earlier value stays.
        data.companyName?.let { crashlytics.setCustomKey("company_name", it) }

        val analytics = Firebase.analytics
        analytics.setUserId(data.id.toString())
        analytics.setUserProperty("email", data.email)
        data.companyName?.let { analytics.setUserProperty("company_name", it) }
    }
}
