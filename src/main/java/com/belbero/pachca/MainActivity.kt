/*
 * Hosts the app's navigation activity, which starts on a splash controller and keeps the system
 * splash on screen until that controller is pushed away. onCreate starts startup work, update
 * checks, toast and dialog event collection and form listening, each in lifecycleScope so each
 * stops with the activity. handleIntent turns share, view and custom deeplink intents into a
 * Deeplink plus an optional user id. handleDeeplink then either wraps that deeplink in an account
 * switch or waits for MainScreen before navigating. Router change listeners act as the shared
 * signal: each wait resumes on one kind of push transition and then removes its listener.
 */
package com.belbero.pachca

import accounts.SwitchAccountDeeplink
import actions2.DialogAction
import actions2.GlobalNotifyActions
import actions2.ToastAction
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import deeplink.PlainChatDeeplink
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.belbero.model.bootstrap.Blocking
import com.belbero.repository.account.UserIdFetcher
import com.belbero.socket.FormStore
import app.deeplink.Deeplink
import app.deeplink.DeeplinkGroup
import app.forms.FormScreen
import app.extensions.android.createBrowserIntent
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logcat.logcat
import app.main.MainScreen
import app.main.SplashScreen
import messaging.InAppUpdater
import messaging.PushTokenProvider
import app.model.BlockingInfo
import app.model.InitialRoute
import app.navigation.BaseScreen
import app.navigation.DeeplinkRegistry
import app.navigation.NavigationActivity
import app.navigation.pushControllerOnce
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import app.phone.isAtLeastTiramisu
import app.phone.openInCustomTab
import intent.IntentParcel
import shared_ui.R
import app.chat4.ShareContent
import app.chat4.SharingHandler
import startup.StartupTask
import state.AppState
import app.store.IdTokenStore

class MainActivity : NavigationActivity() {
    private val navigator: DeeplinkRegistry by inject()
    private val updateService: InAppUpdater by inject()

    /**
     * Only handleIntent's launch uses this handler, so exceptions thrown there (a missing deeplink
     * parcelable or a non-numeric shortcut id) are printed instead of propagating; the other
     * coroutines here launch without it.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        e.printStackTrace()
    }

    /**
     * currentValue().id is the active account: resolved user ids equal to it are dropped so no
     * account switch happens, and updateData rewrites it for launch intents.
     */
    private val sessionManager: IdTokenStore by inject()
    private val userIdFetcher: UserIdFetcher by inject()
    /**
     * Its formEvents stream feeds listenForForms.
     */
    private val socketClient: FormStore by inject()

    /**
     * Returns SplashScreen as the root controller and launches a coroutine that swaps the window
     * background once the splash is gone. If the backstack is empty or still holds a SplashScreen,
     * it suspends on a router listener first; otherwise the background is set at once.
     */
    override fun getScreen(): BaseScreen {
            lifecycleScope.launch {
                val router = getRouter()

                // Waits until the splash controller is pushed away unless it is not in a non-empty backstack
                if (router.backstack.isEmpty() || router.backstack.any { it.controller is SplashScreen }) {
                    // The listener removes itself before resuming, so the continuation is resumed
                    // at most once.
                    suspendCancellableCoroutine<Unit> { cont ->
                        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
                            override fun onChangeStarted(
                                to: Controller?,
                                from: Controller?,
                                isPush: Boolean,
                                container: ViewGroup,
                                handler: ControllerChangeHandler,
                            ) {
                                // Only a push that leaves a SplashScreen counts; pops, or pushes
                                // onto a splash, keep waiting.
                                if (from is SplashScreen && isPush) {
                                    router.removeChangeListener(this)
                                    cont.resume(Unit)
                                }
                            }

                            override fun onChangeCompleted(
                                to: Controller?,
                                from: Controller?,
                                isPush: Boolean,
                                container: ViewGroup,
                                handler: ControllerChangeHandler,
                            ) {
                            }
                        })
                    }
                }

                window.setBackgroundDrawableResource(R.drawable.window_background)
            }

            return SplashScreen()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity was recreated: the background is set right away and
        // AppState is told. StartupTask runs on the IO dispatcher only on a fresh start.
        if (savedInstanceState != null) {
            window.setBackgroundDrawableResource(R.drawable.window_background)
            AppState.onActivityRestored()
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                get<StartupTask>().start()
            }
        }

        // installSplashScreen has to be called before super.onCreate for the AndroidX splash API
        // to take effect.
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)

        // Completes once the splash controller has been pushed away
        val hasLeftSplashScreen = lifecycleScope.async {
            val router = getRouter()

            // A restored backstack without a splash finishes the Deferred at once, so the system
            // splash is dismissed immediately.
            if (router.backstack.isNotEmpty() && router.backstack.none { it.controller is SplashScreen }) {
                return@async
            }

            suspendCancellableCoroutine<Unit> { cont ->
                router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
                    override fun onChangeStarted(
                        to: Controller?,
                        from: Controller?,
                        isPush: Boolean,
                        container: ViewGroup,
                        handler: ControllerChangeHandler,
                    ) {
                        if (from is SplashScreen && isPush) {
                            router.removeChangeListener(this)
                            cont.resume(Unit)
                        }
                    }

                    override fun onChangeCompleted(
                        to: Controller?,
                        from: Controller?,
                        isPush: Boolean,
                        container: ViewGroup,
                        handler: ControllerChangeHandler,
                    ) {
                    }
                })
            }
        }
        // The system splash stays up while the Deferred is active, that is until a push leaves
        // SplashScreen.
        splashScreen.setKeepOnScreenCondition { hasLeftSplashScreen.isActive }

        // Checked on every onCreate, recreations included, so the warning can show again after a
        // configuration change.
        if (isVpnConnected()) {
            Toast.makeText(this, R.string.vpn_warning, Toast.LENGTH_LONG).show()
        }

        // Paired with bindActivity(null) in onDestroy.
        get<PushTokenProvider>().bindActivity(this)

        checkUpdates()

        // true marks the intent that started the activity; onNewIntent passes false, which makes
        // handleDeeplink prefer an account switch.
        handleIntent(intent, true)

        lifecycleScope.launch {
            // Runs for the lifetime of lifecycleScope; events that are neither ToastAction nor
            // DialogAction are ignored.
            GlobalNotifyActions.collect { event ->
                when (event) {
                    is ToastAction -> event.show2(getContentView())
                    is DialogAction -> event.show(this@MainActivity)
                    else -> Unit
                }
            }
        }

        listenForForms()
    }

    override fun onDestroy() {
        get<PushTokenProvider>().bindActivity(null)

        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleIntent(intent, false)
    }

    /**
     * Passes startUpdate a callback that shows a restart dialog; the positive button calls
     * installUpdate and the negative button does nothing. BLOCKING or BLOCKING_ERROR navigates to
     * the UPDATE_REQUIRED blocking route, and any other availability leaves navigation as it is.
     */
    private fun checkUpdates() = lifecycleScope.launch {
        val availability = updateService.startUpdate(this@MainActivity) {
            lifecycleScope.launch {
                // withResumed holds the dialog back until the activity is resumed, so a callback
                // that arrives in the background shows the dialog on return.
                withResumed {
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle(R.string.update_ready_title)
                        .setMessage(R.string.update_ready_message)
                        .setPositiveButton(R.string.update_restart) { _, _ ->
                            lifecycleScope.launch {
                                updateService.installUpdate()
                            }
                        }
                        .setNegativeButton(R.string.update_later) { _, _ -> }
                        .show()
                }
            }
        }

        when (availability) {
            InAppUpdater.UpdateAvailability.BLOCKING,
            InAppUpdater.UpdateAvailability.BLOCKING_ERROR -> {
                val blockingInfo = BlockingInfo(Blocking.UPDATE_REQUIRED)

                navigator.findNavigator(blockingInfo)
                    ?.navigate(getRouter(), blockingInfo, true)
            }
            else -> {
                // Do nothing
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so an update that made progress while the app was in the
        // background can be completed.
        continueUpdateIfNeeded()
    }

    private fun continueUpdateIfNeeded() = lifecycleScope.launch {
        updateService.completeUpdate(this@MainActivity)
    }

    /**
     * With a user id on a new intent, for example user 42 while account 7 is active, it navigates
     * at once to SwitchAccountDeeplink(42, group of InitialRoute then the deeplink) and returns.
     * On a launch intent, the stored token id is set to that user instead, before the normal path
     * runs. The normal path waits for MainScreen, then navigates.
     */
    private suspend fun handleDeeplink(
        deeplink: Deeplink,
        userId: Long?,
        isLaunchIntent: Boolean,
    ) {
        if (!isLaunchIntent && userId != null) {
            val switchDeeplink = SwitchAccountDeeplink(
                userId,
                DeeplinkGroup.of(InitialRoute(), deeplink)
            )

            navigator.findNavigator(switchDeeplink)?.navigate(getRouter(), switchDeeplink, true)
            return
        }

        if (isLaunchIntent && userId != null) {
            sessionManager.updateData { idToken ->
                idToken.copy(id = userId)
            }
        }

        val router = getRouter()
        val backstack = router.backstack

        // Unlike the splash waits, this one resumes on onChangeCompleted with MainScreen as the
        // target of a push, so navigation starts only after the main screen is in place.
        if (backstack.none { it.controller is MainScreen }) {
            suspendCancellableCoroutine<Unit> {
                router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
                    override fun onChangeStarted(
                        to: Controller?,
                        from: Controller?,
                        isPush: Boolean,
                        container: ViewGroup,
                        handler: ControllerChangeHandler,
                    ) {
                    }

                    override fun onChangeCompleted(
                        to: Controller?,
                        from: Controller?,
                        isPush: Boolean,
                        container: ViewGroup,
                        handler: ControllerChangeHandler,
                    ) {
                        if (to != null && to is MainScreen && isPush) {
                            router.removeChangeListener(this)

                            it.resume(Unit)
                        }
                    }
                })
            }
        }

        // A single deeplink is pushed; for a DeeplinkGroup, each item that forEach yields
        // navigates with push false.
        val push = deeplink !is DeeplinkGroup
        deeplink.forEach {
            navigator.findNavigator(this)?.navigate(this@MainActivity.getRouter(), this, push)
        }
    }

    /**
     * Dispatches on intent.action; any action without a branch is only logged.
     */
    private fun handleIntent(
        intent: Intent,
        isLaunchIntent: Boolean,
    ) = lifecycleScope.launch(exceptionHandler) {
        when (intent.action) {
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE -> {
                // The shortcut id extra identifies the target chat. Without it, the whole intent
                // goes through as an IntentParcel with no user id.
                val chatId = intent.getStringExtra("android.intent.extra.shortcut.ID")?.toLong()
                if (chatId == null) {
                    handleDeeplink(
                        userId = null,
                        deeplink = IntentParcel(intent),
                        isLaunchIntent = isLaunchIntent
                    )
                    return@launch
                }

                // A user id is passed on only when it differs from the current account
                val userId = userIdFetcher.findUserId(
                    null,
                    entityId = chatId,
                    entityType = UserIdFetcher.EntityType.CHAT
                ).takeIf { it != -1L && it != sessionManager.currentValue().id }

                // Only the first text entry and the first files entry are used; either may be
                // null.
                val shareContents = SharingHandler.parseShareContents(intent)
                val text = (
                        shareContents.find { it is ShareContent.TextContent }
                                as? ShareContent.TextContent
                        )?.text
                val files = (
                        shareContents.find { it is ShareContent.FilesContent }
                                as? ShareContent.FilesContent
                        )?.files

                handleDeeplink(
                    userId = userId,
                    deeplink = PlainChatDeeplink(chatId, sharedText = text, sharedUris = files),
                    isLaunchIntent = isLaunchIntent
                )
            }

            Intent.ACTION_VIEW -> {
                // A VIEW intent without data is dropped silently.
                val uri = intent.data ?: return@launch
                // URIs that no parser claims, or whose parser returns null, are opened outside the
                // app by openUri.
                val resolver = navigator.findParser(uri)
                if (resolver == null) {
                    openUri(uri)
                    return@launch
                }

                val deeplink = resolver.parseDeeplink(uri)
                if (deeplink == null) {
                    openUri(uri)
                    return@launch
                }

                // fetchUserId yields an (entity id, entity type) pair; a lookup result of -1 or
                // the current account's id becomes null.
                val userId = resolver.fetchUserId(deeplink)?.let { entity ->
                    userIdFetcher.findUserId(
                        null,
                        entityId = entity.first,
                        entityType = entity.second
                    ).takeIf { it != -1L && it != sessionManager.currentValue().id }
                }

                handleDeeplink(
                    userId = userId,
                    deeplink = deeplink,
                    isLaunchIntent = isLaunchIntent
                )
            }

            "co.quateto.navigation.ACTION_DEEPLINK" -> {
                // Missing extras end handling quietly, but extras without the deeplink parcelable
                // throw. On Tiramisu and later the typed getParcelable overload is used.
                val extras = intent.extras ?: return@launch
                @Suppress("DEPRECATION")
                val deeplink = if (isAtLeastTiramisu()) {
                    extras.getParcelable(
                        "co.quateto.navigation.EXTRA_DEEPLINK",
                        Deeplink::class.java
                    )
                } else {
                    extras.getParcelable<Deeplink>(
                        "co.quateto.navigation.EXTRA_DEEPLINK"
                    )
                } ?: throw IllegalStateException(
                    "No parcelable in the bundle with key co.quateto.navigation.EXTRA_DEEPLINK"
                )

                val immediateRequest = intent.getBooleanExtra(
                    "co.quateto.navigation.EXTRA_IMMEDIATE",
                    false
                )

                // -1 is the default for an absent extra and, like the current account's id,
                // becomes null.
                val userId = intent.getLongExtra(
                    "co.quateto.navigation.EXTRA_USER_ID",
                    -1L
                ).takeIf { it != -1L && it != sessionManager.currentValue().id }

                // An immediate request pushes at once and skips handleDeeplink, so there is
                // neither an account switch nor a wait for MainScreen.
                if (immediateRequest) {
                    navigator.findNavigator(deeplink)?.navigate(getRouter(), deeplink, true)
                    return@launch
                }

                handleDeeplink(
                    userId = userId,
                    deeplink = deeplink,
                    isLaunchIntent = isLaunchIntent
                )
            }

            else -> logcat { "Unknown intent action: ${intent.action}" }
        }
    }

    /**
     * createBrowserIntent may return null. If there is no intent, or startActivity throws, the URI
     * is opened in a custom tab instead.
     */
    private fun openUri(uri: Uri) {
        val intent = createBrowserIntent(this, uri)
        val result = runCatching {
            startActivity(intent)
        }
        if (intent == null || result.isFailure) {
            uri.openInCustomTab(this)
        }
    }

    /**
     * Returns true only when the active network's capabilities include VPN transport; no active
     * network, or no capabilities, gives false.
     */
    private fun isVpnConnected(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /**
     * Each form event pushes a FormScreen through pushControllerOnce; collection lasts as long as
     * lifecycleScope.
     */
    private fun listenForForms() = lifecycleScope.launch {
        socketClient.formEvents.collect { message ->
            getRouter().pushControllerOnce(FormScreen(message))
        }
    }
}
