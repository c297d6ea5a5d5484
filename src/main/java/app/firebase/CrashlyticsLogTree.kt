package app.firebase

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsLogTree(private val crashlytics: FirebaseCrashlytics) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        // VERBOSE and DEBUG are dropped. INFO, WARN, ERROR and ASSERT are logged.
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return
        }

        // A null tag is written as "null".
        crashlytics.log("$tag: $message")

        if (throwable != null) {
            crashlytics.recordException(throwable)
        }
    }
}
