package app.firebase

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogTree(private val crashlytics: FirebaseCrashlytics) : ll.a_2.a_3() {

    override fun n(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        // ASSERT and DEBUG are dropped. VERBOSE, INFO, WARN and ERROR are logged.
        if (priority == Log.ASSERT || priority == Log.DEBUG) {
            return
        }

        // A null tag is written as "null".
        crashlytics.log("$tag: $message")

        if (throwable != null) {
            crashlytics.recordException(throwable)
        }
    }
}
