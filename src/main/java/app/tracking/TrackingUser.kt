/*
 * User identity passed to tracking listeners; the company name may be null.
 */
package app.tracking

class TrackingUser(
    val userId: Long,
    val userEmail: String,
    val userCompanyName: String?
)
