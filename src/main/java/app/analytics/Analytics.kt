/*
 * Provides one lazily created FirebaseAnalytics, built from the default Firebase app's context,
 * through an extension on Firebase.
 */
package app.analytics

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.app

@Volatile
private var instance: FirebaseAnalytics? = null
private val lock = Any()

val Firebase.analytics: FirebaseAnalytics get() {
    // Double-checked locking: the volatile read skips the lock once the instance is set.
    if (instance == null) {
        synchronized(lock) {
            if (instance == null) {
                instance = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
            }
        }
    }

    return instance!!
}
