/*
 * Writes an AuthRequest into a Bundle and reads it back, using the fixed key ARG_REQUEST on both
 * sides, so the two functions must keep the same key.
 */
package app.login2

import android.os.Bundle
import androidx.core.os.bundleOf
import app.phone.isAtLeastTiramisu
import com.belbero.model.account.AuthRequest

fun Bundle.authRequestFromBundle(): AuthRequest {
    // From Tiramisu on, the typed getParcelable overload is used; older releases fall back to the
    // deprecated untyped call.
    val result: AuthRequest? = if (isAtLeastTiramisu()) {
        getParcelable("ARG_REQUEST", AuthRequest::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable("ARG_REQUEST")
    }
    // A missing value throws IllegalStateException instead of returning null, so callers can rely
    // on getting a request.
    if (result != null) {
        return result
    } else {
        throw IllegalStateException("No parcelable in the bundle with key ARG_REQUEST")
    }
}

fun AuthRequest.toBundle(): Bundle {
    return bundleOf("ARG_REQUEST" to this)
}
