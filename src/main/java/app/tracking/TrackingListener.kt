/*
 * Receives tracking events carrying a user's identity data.
 */
package app.tracking

interface TrackingListener {

    fun track(data: TrackingUser)

}
