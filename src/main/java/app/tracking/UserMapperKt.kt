/*
 * Builds a TrackingUser from a User, replacing a missing email with an empty string.
 */
package app.tracking

import com.belbero.model.user.User

fun toTrackingUser(user: User): TrackingUser {
    return TrackingUser(
        userId = user.id,
        userEmail = user.email.orEmpty(),
        userCompanyName = user.companyName,
    )
}
