/*
 * Keeps two cached values, the user's account info and whether notifications are required. Each
 * sits in a DistinctStore built from fetch, save and read lambdas, backed by AccountInfoDao and
 * KeyStore. The notifications-required fetch reads the account info first and asks the API only
 * when the account passes its checks; otherwise the flag is false. updateState sends a state
 * change through withBackoff and then asks the notifications-required store to update.
 */
package notification.settings.repository

import com.belbero.datapoint.Result
import com.belbero.notification.settings.model.request.StateRequest

open class NotificationsSettingsRepository : RepositoryWithBackoff() {

    private val userInfoStore = DistinctStore(
        fetch = {
            debug("Userinfo store fetch, updating account info")
            fetchUserAccountInfo()
        },
        save = {
            debug("Userinfo store save to dao")
            global.getInstance(AccountInfoDao::class.java).save(it)
        },
        read = {
            debug("Userinfo store read")
            global.getInstance(AccountInfoDao::class.java).userInfo.first()
        },
    )

    private val notificationsRequiredStore = DistinctStore(
        fetch = ignoringSkip {
            // The whole fetch, including the account info lookup, is retried by retryOnException
            // under this label.
            retryOnException("Fetching notifications required") {
                debug("Fetching notifications required")
                // Reads the account info through a DataStoreFetchCoroutine wrapping this fetch's
                // scope.
                val accountInfo = getAccountInfo(DataStoreFetchCoroutine(this))
                when {
                    // A token-permission issue, an earlier denial or a signed-off account
                    // short-circuits to false without calling the API.
                    isTokenPermIssue(accountInfo) || accountInfo.alreadyDenied || accountInfo.signedOff -> {
                        false
                    }
                    else -> apiService()
                        .getNotificationsRequired(accountInfo.deviceInfo.uniqueDeviceId)
                        .ensureSuccess()
                        .requireBody()
                        .alertEnabled
                }.also {
                    debug("Notifications required: $it")
                }
            }
        },
        save = {
            debug("Storing notifications required: $it")
            global.getInstance(KeyStore::class.java).notificationsRequired =
                it
        },
        read = {
            debug("Reading notifications required")
            global.getInstance(KeyStore::class.java).notificationsRequired
        },
        distinct = false,
    )

    suspend fun updateState(
        body: StateRequest.Data,
        onError: suspend Result.Error<StateRequest.Data>.() -> Unit,
        invalidateAccountInfo: Boolean,
    ) {
        // The handler gets the call details and outcome: errors go to onError, and when
        // invalidateAccountInfo is set the cached account info is invalidated from those details,
        // whatever the outcome.
        withBackoff<StateRequest.Data> { details, result ->
            when (result) {
                is Result.Success<*> -> {
                }

                is Result.Error<*> -> onError(result)
            }
            when {
                invalidateAccountInfo -> {
                    invalidateAccountInfo(details)
                }
            }
        } work {
            apiService().changeState(body)
        }
        // Runs only after the backoff block returns, so the store is updated after the state
        // request has finished.
        notificationsRequiredStore.update(DataStoreFetchCoroutine(this))
    }

    suspend fun fetchUserAccountInfo(): AccountInfo {
        // Every failure of getUserInfo is handled by retryOnException.
        return retryOnException("Fetching user account info") {
            debug("Fetching userinfo data started")
            apiService().getUserInfo().apply {
                debug("Userinfo data received: {}", this)
            }
        }
    }

}
