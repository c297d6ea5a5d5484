/*
 * A Conductor screen base that turns UI actions into navigation, snackbars, toasts, dialogs and
 * activity starts, and holds back navigation while a push change runs. Actions arrive as a value,
 * a Deferred, a suspend producer or a Flow, and each path ends in handleAction, which passes
 * ActionMarker values to dispatchAction. Deeplink navigation waits out any delay, expands groups,
 * and then asks the injected registry for a navigator. A lifecycle listener sets and clears pushed
 * around changes, replays a queued afterPush and hides the keyboard. The same listener cancels
 * coroutines: mainScope on destroy, and childJob's children when the view goes.
 */
package app.navigation

import actions2.ActionMarker
import actions2.DeeplinkAction
import actions2.DialogAction
import actions2.EmptyAction
import actions2.IntentAction
import actions2.LoadingDialogAction
import actions2.MultiAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.deeplink.Deeplink
import account.NewAccountDeeplink
import app.deeplink.DeeplinkGroup
import app.deeplink.DeeplinkResolver
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Controller.LifecycleListener
import com.bluelinelabs.conductor.Controller.RetainViewMode
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.Router
import coroutines.CoroutineTagContext
import coroutines.launchTaggedIn
import app.extensions.android.findAppCompatActivity
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import leakcanary.AppWatcher
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseScreen(args: Bundle? = null) : Controller(args), KoinComponent {

    /**
     * Resolved lazily through Koin. It supplies parsers for handleDeeplink and navigators for
     * navigate.
     */
    private val deeplinkRouter: DeeplinkRegistry by inject()

    private val cancellationJob = CoroutineTagContext()

    /**
     * Parent of mainScope and of childJob, so cancelling mainScope in postDestroy also cancels
     * childJob and immediateScope.
     */
    protected val mainJob: CompletableJob = Job()

    /**
     * Only its children are cancelled in postDestroyView, so the job stays active and
     * immediateScope keeps working for the next view.
     */
    protected val childJob: CompletableJob = Job(mainJob)

    // Set while a push change involving this screen is running; blocks further navigation.
    var pushed: Boolean = false

    // A navigation asked for while this screen's own push runs, carried out when the change ends.
    private var afterPush: (() -> Unit)? = null

    /**
     * Posts to the main thread and lives until the screen is destroyed, which suits delayed
     * navigation and queued afterPush calls.
     */
    val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + mainJob + cancellationJob)

    /**
     * Runs at once when already on the main thread, with no re-post, and its work ends with each
     * view.
     */
    val immediateScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + childJob + cancellationJob)

    /**
     * Override to return false to keep the soft keyboard open during screen changes.
     */
    protected open fun shouldHideKeyboard() = true

    /**
     * Called each time the screen's view has been created, before it is attached.
     */
    protected open fun onViewCreated(view: View) {}

    /**
     * Waits in mainScope, so the action is handled on the main thread, and the wait ends if the
     * screen is destroyed first.
     */
    protected fun handleAction(deferred: Deferred<out UiAction>) {
        mainScope.launch {
            val action: UiAction = deferred.await()
            handleAction(action)
        }
    }

    /**
     * Only ActionMarker values reach dispatchAction; other UiAction types do nothing here unless a
     * subclass overrides this.
     */
    protected open fun handleAction(action: UiAction) {
        if (action is ActionMarker) {
            dispatchAction(action)
        }
    }

    /**
     * The producer runs on Dispatchers.Default, and the result is handled back on the main thread.
     * The returned Job lets the caller cancel it, and destroy cancels it as well.
     */
    protected fun handleActionAsync(create: suspend () -> UiAction): Job {
        return mainScope.launch(context = Dispatchers.Default) {
            val action = create()
            withContext(Dispatchers.Main.immediate) {
                handleAction(action)
            }
        }
    }

    protected fun handleActions(actions: Flow<UiAction>) {
        // Launched with immediateScope, so collection is tied to the current view's lifetime.
        actions.launchTaggedIn("actions", scope = immediateScope) {
            handleAction(it)
        }
    }

    /**
     * The JVM name keeps this extension from clashing with handleActions(Flow), which has the same
     * JVM signature.
     */
    @JvmName("handleActionsOf")
    protected fun Flow<UiAction>.handleActions() = handleActions(this)

    protected fun bindActions(actions: Flow<UiAction>) = handleActions(actions)

    init {
        // The view is kept while detached, so childJob's work is cancelled only when the view is
        // actually destroyed.
        retainViewMode = RetainViewMode.RETAIN_DETACH

        addLifecycleListener(object : LifecycleListener() {
            override fun onChangeEnd(
                controller: Controller,
                changeHandler: ControllerChangeHandler,
                changeType: ControllerChangeType
            ) {
                pushed = false
                // afterPush is cleared before the launch so it runs once. Running it in mainScope
                // puts it after this listener returns.
                afterPush?.let { navigation -> afterPush = null; mainScope.launch { navigation() } }
            }

            override fun onChangeStart(
                controller: Controller,
                changeHandler: ControllerChangeHandler,
                changeType: ControllerChangeType
            ) {
                // isPush holds for both the entering and the exiting side of a push; a pop change
                // leaves pushed false.
                pushed = changeType.isPush
                if (shouldHideKeyboard()) {
                    this@BaseScreen.view?.apply {
                        clearFocus()
                        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
            }

            override fun postDestroy(controller: Controller) {
                // Cancels mainJob, which ends both scopes for good.
                mainScope.cancel()
                Logger.log("Screen destroyed: ${controller::class.java.simpleName}")
            }

            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }

            override fun postDestroyView(controller: Controller) {
                // Cancels only the work started for the destroyed view; a recreated view uses
                // immediateScope again.
                childJob.cancelChildren()
            }

            override fun preDestroy(controller: Controller) {
                AppWatcher.objectWatcher
                    .expectWeaklyReachable(controller, "Controller is destroyed")
                Logger.log("Watching controller ${(controller::class)}")
                AppWatcher.objectWatcher
                    .expectWeaklyReachable(controller, "Controller is being destroyed")
            }

            override fun preDestroyView(controller: Controller, view: View) {
                AppWatcher.objectWatcher
                    .expectWeaklyReachable(view, "View is destroyed")
                Logger.log("Watching view ${(controller::class)}")
                AppWatcher.objectWatcher
                    .expectWeaklyReachable(view, "View is being destroyed")
            }
        })
    }

    /**
     * ActionMarker subtypes not matched below are ignored.
     */
    protected fun dispatchAction(action: ActionMarker) {
        when (action) {
            is DeeplinkAction -> {
                navigate(action.deeplink)
            }

            is EmptyAction -> {
                router.popController(this)
            }

            is MultiAction -> {
                // Each inner action goes back through handleAction, so overrides see them and
                // nested MultiActions are unrolled.
                action.actions.forEach { handleAction(it) }
            }

            is SnackbarAction -> {
                action.show(view)
            }

            is ToastAction -> {
                action.show2(view)
            }

            is DialogAction -> {
                // With no view, viewContext is null and the dialog is skipped.
                viewContext?.let {
                    action.show(it)
                }
            }

            is LoadingDialogAction -> {
                viewContext?.let {
                    // The loading dialog gets immediateScope, whose work is cancelled when the
                    // view is destroyed.
                    action.show(it, immediateScope)
                }
            }

            is IntentAction -> {
                try {
                    // If no AppCompatActivity is found, nothing starts and the result is a success
                    // holding null.
                    Result.success(viewContext.findAppCompatActivity()?.startActivity(action.intent))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.logError("", e)
                    Result.failure(e)
                }.onFailure {
                    // Every exception is logged, but only a missing activity is shown to the user,
                    // as a snackbar.
                    if (it is ActivityNotFoundException) {
                        handleAction(SnackbarAction(Messages.ACTIVITY_NOT_FOUND))
                    }
                }
            }
        }
    }

    /**
     * Skips the push while a change runs or when the top controller has the same args. A delay of
     * 300 waits 300 ms, then calls again with 0 so both checks run on current state.
     */
    protected fun navigate(screen: BaseScreen, router: Router?, delay: Long) {
        if (!pushed && screen.args != router?.topController?.args) {
            if (delay != 0L) {
                mainScope.launch {
                    delay(delay)
                    navigate(screen, router, 0L)
                }
            } else {
                router?.pushController(screen)
            }
        }
    }

    /**
     * A null from parseDeeplink ends quietly; a missing parser or a navigation error is logged
     * instead of thrown.
     */
    protected fun handleDeeplink(uri: Uri, router: Router?) {
        runCatching {
            val deeplinkParser: DeeplinkResolver = deeplinkRouter.findParser(uri)
                ?: throw IllegalArgumentException("No parser found for uri: $uri")
            // The lambda is inline, so a null parse returns from handleDeeplink. A missing parser
            // throws, and the error is logged.
            val deeplink = deeplinkParser.parseDeeplink(uri) ?: return
            navigate(deeplink, router)
        }.onFailure {
            Logger.logException(it)
        }
    }

    fun navigate(
        deeplink: Deeplink,
        router: Router? = this.router,
        delay: Long = 0L,
        animate: Boolean = true
    ) {

        if (pushed) {
            // The screen coming in (the router's top) navigates once its change ends; the one
            // going out drops it (a second tap during the transition).
            if (this.router.backstack.lastOrNull()?.controller === this) afterPush = { navigate(deeplink, router, delay, animate) }
            return
        }

        if (delay != 0L) {
            mainScope.launch {
                delay(delay)
                navigate(deeplink, router, 0L, animate)
            }
            return
        }

        // Each grouped link navigates at once without animation, in list order.
        if (deeplink is DeeplinkGroup) {
            for (link in deeplink.deeplinks) {
                navigate(link, router, 0L, false)
            }
            return
        }

        // A new account's route runs expanded into its steps, as MainActivity expands it.
        if (deeplink is NewAccountDeeplink) return deeplink.forEach { navigate(this, router, 0L, animate) }

        runCatching {
            val navigator = deeplinkRouter.findNavigator(deeplink)
                ?: throw IllegalArgumentException("No navigator for ${deeplink::class.simpleName}")

            // If both routers are null, !! throws, and runCatching logs it like a missing
            // navigator.
            val targetRouter = router ?: this.router

            navigator.navigate(targetRouter!!, deeplink, animate)
        }.onFailure {
            Logger.logException(it)
            it.printStackTrace()
        }
    }

}
