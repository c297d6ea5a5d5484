/*
 * Tracks whether the device can reach the network using two signals: Android connectivity
 * callbacks feed deviceHasInternet from the active network's capabilities, and an HTTP probe of
 * the "healthcheck" path sets networkAvailable. On construction it registers a network callback
 * and a default-network-active listener, then starts a probe loop that waits for deviceHasInternet
 * to be true and retries every second until a probe gets any response. Callers report failures
 * through ensureTrustable or awaitNetwork: transport errors mark the network unavailable and
 * restart the loop, while an HTTP response marks it available and cancels the loop. Separately, a
 * list of tokens lets fetchers announce CONNECTING or UPDATING, which connectionState and
 * readableConnectionState reduce to one state, with CONNECTING taking priority.
 */
package datapoint

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import java.io.IOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.LogLevel
import logging.lazyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import refresh.NetworkRefresher
import core.R

class NetworkConnectivity: KoinComponent {
    private val probeClient: HttpClient by inject()

    private val logger by lazyLogger("NetworkConnectivity")

    /**
     * May be null; every use is null-safe, and hasInternetCapability treats a missing manager as
     * having internet.
     */
    private val connectivityManager = get<Context>().getSystemService(ConnectivityManager::class.java)

    /**
     * The most recent probe loop. launchHealthCheck reuses it while it is active, and
     * ensureTrustable cancels it once reachability is confirmed.
     */
    private var healthCheckJob: Job? = null

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later probe loops and
     * refreshes can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Multiple transport types in a request match any of them, so callbacks fire for
     * internet-capable Wi-Fi or cellular networks.
     */
    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .build()

    /**
     * Seeded from the current capabilities during construction, which needs connectivityManager to
     * be declared above this property.
     */
    private val deviceHasInternet = MutableStateFlow(hasInternetCapability())

    /**
     * Starts false, so awaitNetwork suspends until the first probe succeeds or ensureTrustable
     * reports a response.
     */
    private val networkAvailable = MutableStateFlow(false)

    /**
     * Tokens are unique, so the same FetcherState can be held by several callers at once.
     */
    private val trackedStates = MutableStateFlow(listOf<StateToken>())

    init {
        // Each callback recomputes from the active network instead of the one passed in, because
        // the changed or lost network need not be the default one.
        connectivityManager?.registerNetworkCallback(networkRequest, object: ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                    val changed = describeNetwork(network)
                    val active = connectivityManager?.activeNetwork?.let { describeNetwork(it) }
                    logger.writer.log(LogLevel.VERBOSE, logger.tag, "Available $changed; Active $active")
                }

                deviceHasInternet.value = hasInternetCapability()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                    val changed = describeCapabilities(networkCapabilities)
                    val active = connectivityManager?.activeNetwork?.let { describeNetwork(it) }
                    logger.writer.log(LogLevel.VERBOSE, logger.tag, "Network($network) changed to $changed; Active $active")
                }

                deviceHasInternet.value = hasInternetCapability()
            }

            override fun onLost(network: Network) {
                if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                    val lost = describeNetwork(network)
                    val active = connectivityManager?.activeNetwork?.let { describeNetwork(it) }
                    logger.writer.log(LogLevel.VERBOSE, logger.tag, "Lost $lost; Active $active")
                }

                deviceHasInternet.value = hasInternetCapability()
            }
        })

        // Besides recomputing capabilities, this listener triggers a data refresh.
        connectivityManager?.addDefaultNetworkActiveListener { notifyDefaultNetworkActive() }

        // Runs last, after the callback is registered, so the loop's wait on deviceHasInternet
        // sees callback updates.
        launchHealthCheck()
    }

    private fun hasInternetCapability(): Boolean {
        val connectivityManager = this.connectivityManager ?: return true
        // Any exception from the system queries is treated like having no capabilities.
        val capabilities = runCatching {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null && activeNetwork != null && logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                val activeNetworkString = describeNetwork(activeNetwork)
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Calculating $activeNetworkString")
            }

            capabilities
        }.getOrNull()

        // Reached when there is no active network or the query failed. The result is false even
        // though a missing manager yields true.
        if (capabilities == null) {
            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "No capabilities or active network")
            }
            return false
        }

        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // All four checks must pass. For example, a Wi-Fi network with INTERNET that is not yet
        // VALIDATED yields false.
        return hasInternet && (hasWifi || hasCellular) && validated
    }

    /**
     * Any HTTP status counts as reachable, so a 503 still means the server answered. Only
     * transport failures count as unreachable.
     */
    private suspend fun healthCheck(): Boolean {
        val result = try {
            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Running health check")
            }

            val response = probeClient.get("healthcheck") {
                timeout {
                    requestTimeoutMillis = 10_000
                    socketTimeoutMillis = 10_000
                    connectTimeoutMillis = 5_000
                }
            }

            val status = response.status.value
            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Health check response status $status")
            }

            // Any real status is positive, so this is true for 2xx as well as 4xx and 5xx
            // responses.
            status > 0
        } catch (e: ResponseException) {
            if (logger.config.isLoggable(LogLevel.ERROR, logger.tag)) {
                logger.writer.log(LogLevel.ERROR, logger.tag, "Health check failed with ResponseException(${e.response.status}) ${e.message}")
            }

            e.response.status.value > 0
        } catch (e: Exception) {
            // CancellationException is an Exception, so this rethrows it when the loop was
            // cancelled instead of logging cancellation as a failed check.
            currentCoroutineContext().ensureActive()
            if (logger.config.isLoggable(LogLevel.ERROR, logger.tag)) {
                logger.writer.log(LogLevel.ERROR, logger.tag, "Health check failed because $e")
            }

            false
        }

        // Written on every probe, so a failed probe also flips networkAvailable back to false.
        networkAvailable.value = result
        return result
    }

    /**
     * Returns only after a successful probe. Cancellation ends it while it is suspended in first
     * or delay.
     */
    private suspend fun healthCheckUntilReachable() {
        while(true) {
            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Awaiting device internet capabilities")
            }

            // Wait for device capabilities to say we have internet
            deviceHasInternet.first { it }

            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Device has internet capabilities")
            }

            // Ping the health check endpoint
            val success = healthCheck()
            if (success) {
                return
            }

            // If deviceHasInternet drops to false during this pause, the next pass suspends in
            // first until capabilities return.
            delay(1000)
        }
    }

    private fun launchHealthCheck(): Job {
        // A finished or cancelled job is not active, so it gets replaced. An active one is
        // returned, so repeated errors start only one loop.
        if (healthCheckJob?.isActive == true) {
            if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
                logger.writer.log(LogLevel.VERBOSE, logger.tag, "Health check job is already running, skipping")
            }

            return healthCheckJob!!
        }

        if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
            logger.writer.log(LogLevel.VERBOSE, logger.tag, "Starting new health check")
        }

        return scope.launch {
            healthCheckUntilReachable()
        }.also {
            healthCheckJob = it
        }
    }

    private fun describeNetwork(network: Network): String {
        // Used only to build verbose log text. A failed or null lookup returns a placeholder
        // message instead.
        val caps = runCatching { connectivityManager?.getNetworkCapabilities(network) }
            .getOrNull() ?: return "No capabilities found for network $network"
        val capsString = describeCapabilities(caps)
        return "Network($network) $capsString"
    }

    private fun describeCapabilities(caps: NetworkCapabilities): String {
        // For example, validated Wi-Fi with internet gives "capabilities: internet, wifi,
        // validated".
        return buildString {
            append("capabilities: ")
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) append("internet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) append(", wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) append(", cellular")
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) append(", validated")
        }
    }

    private fun notifyDefaultNetworkActive() {
        if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
            logger.writer.log(LogLevel.VERBOSE, logger.tag, "Default network active listener triggered")
        }

        deviceHasInternet.value = hasInternetCapability()

        // NetworkRefresher is resolved from Koin on each trigger, inside the launched coroutine.
        scope.launch(Dispatchers.Default) {
            get<NetworkRefresher>().refresh()
        }
    }

    /**
     * Backed by a StateFlow, so each new collector immediately receives the current value.
     */
    fun getNetworkAvailable(): Flow<Boolean> = networkAvailable

    fun readableConnectionState(context: Context, defaultFlow: Flow<String>): Flow<String> {
        // transformLatest cancels the defaultFlow collection whenever the tracked states change. A
        // CONNECTING token outranks UPDATING, and the default text shows only when neither is
        // present.
        return trackedStates.transformLatest { states ->
            if (states.any { it.state == FetcherState.CONNECTING }) {
                emit(context.getString(R.string.connecting))
            } else if (states.any { it.state == FetcherState.UPDATING }) {
                emit(context.getString(R.string.updating))
            } else {
                emitAll(defaultFlow)
            }
        }
    }

    /**
     * The finally block removes the token even if the action throws or is cancelled, so a failed
     * fetch cannot leave a stale state.
     */
    suspend fun trackState(state: FetcherState, action: suspend () -> Unit) {
        val token = addState(state)

        try {
            action()
        } finally {
            removeToken(token)
        }
    }

    /**
     * The caller must later pass the returned token to removeToken. update applies the change
     * atomically against concurrent callers.
     */
    fun addState(state: FetcherState): String {
        val token = UUID.randomUUID().toString()

        trackedStates.update { it + StateToken(state, token) }

        return token
    }

    suspend fun awaitNetwork(
        knownError: Throwable? = null,
        beforeAwaiting: () -> Unit = {}
    ) {
        // Handled first, because it can set networkAvailable in either direction before the check
        // below.
        knownError?.let { ensureTrustable(it) }

        if (networkAvailable.value) return

        if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
            logger.writer.log(LogLevel.VERBOSE, logger.tag, "Awaiting network")
        }

        // Called only when the function is about to suspend, never when the network is already
        // available.
        beforeAwaiting()
        networkAvailable.first { it }
        return
    }

    fun removeState(state: FetcherState) {
        // Removes every token with this state, including tokens added by other callers.
        trackedStates.update { states -> states.filter { it.state != state } }
    }

    fun removeToken(token: String) {
        trackedStates.update { states -> states.filter { it.token != token } }
    }

    fun connectionState(): Flow<FetcherState> {
        // Uses the same priority as readableConnectionState: CONNECTING, then UPDATING, then
        // DEFAULT for an empty list.
        return trackedStates.map { states ->
            if (states.any { it.state == FetcherState.CONNECTING }) {
                FetcherState.CONNECTING
            } else if (states.any { it.state == FetcherState.UPDATING }) {
                FetcherState.UPDATING
            } else {
                FetcherState.DEFAULT
            }
        }
    }

    fun ensureTrustable(error: Throwable) {
        if (logger.config.isLoggable(LogLevel.VERBOSE, logger.tag)) {
            logger.writer.log(LogLevel.VERBOSE, logger.tag, "Ensuring network trustable on error $error")
        }

        // Transport-level failures mean the network is unreachable, and any ResponseException
        // means a server answered. Other errors return early, leaving the state unchanged and
        // starting no probe.
        val result = when(error) {
            is SocketException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException,
            is UnknownHostException,
            is SSLException,
            is IOException -> false
            is ResponseException -> error.response.status.value > 0
            else -> {
                return // we don't know this error, ignore
            }
        }

        if (result) {
            // Reachability is confirmed, so the retry loop is no longer needed.
            healthCheckJob?.cancel()
        } else {
            // The loop sets networkAvailable back to true once a probe succeeds.
            launchHealthCheck()
        }

        networkAvailable.value = result
    }
}
