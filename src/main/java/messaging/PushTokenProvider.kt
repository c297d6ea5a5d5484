/*
 * Declares push token access: a suspending fetch, a nullable read, enabling, and binding an
 * optional Activity.
 */
package messaging

import android.app.Activity

interface PushTokenProvider {

    suspend fun fetchToken(): String?

    fun getToken(): String?

    fun setEnabled(value: Boolean)

    fun bindActivity(activity: Activity?)

}
