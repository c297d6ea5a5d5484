/*
 * Maps each call feature to the Android runtime permission it needs, and back again.
 */
package app.calls.utils

import android.Manifest

enum class CallPermission(internal val permission: String) {
    MICROPHONE(Manifest.permission.RECORD_AUDIO),
    CAMERA(Manifest.permission.CAMERA),
    ;

    companion object {
        fun fromPermission(permission: String): CallPermission {
            // Throws NoSuchElementException for a permission string not listed here.
            return CallPermission.entries.first { it.permission == permission }
        }
    }
}
