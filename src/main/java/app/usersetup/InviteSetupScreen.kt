/*
 * Runs the invite step of setup. Binding starts loading an invite link through a view model kept
 * in a named Koin scope, and any DataAction holding a web URL is offered to the system share
 * chooser. The continue and skip buttons show or hide each other according to the view model's
 * inviteInProgress flow, and both push FinishSetupScreen; close makes MainScreen the new root.
 * Each button ignores repeat taps that come within 300 ms of the last accepted one.
 */
package app.usersetup

import kotlinx.coroutines.Dispatchers
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import actions2.DataAction
import actions2.UiAction
import android.content.Intent
import android.os.SystemClock
import android.util.Patterns
import android.view.View
import bindings.ViewBinder
import binding.bindVisible
import bindings.launch
import app.accountsetup.ViewModelSetup
import app.main.MainScreen
import app.navigation.BaseScreen
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.rootRouter
import app.navigation.setRootScreen
import errors.ErrorHandler
import dev.chrisbanes.insetter.applyInsetter
import finish.FinishSetupScreen
import kotlinx.coroutines.flow.map
import app.R
import org.koin.core.qualifier.named

class InviteSetupScreen : BindableScreen() {

    // Id and qualifier of the Koin scope that holds the view model
    private val name = ViewModelSetup::class.java.name
    /**
     * Scope id and qualifier share one string, so getScopeOrNull(name) and getOrCreateScope(name,
     * qualifier) refer to the same scope.
     */
    private val qualifier = named(name)

    /**
     * LazyThreadSafetyMode.NONE adds no locking, so the first access must not race between
     * threads; here it happens during view binding.
     */
    private val viewModel: ViewModelSetup by lazy(LazyThreadSafetyMode.NONE) {
        // A scope created here is closed again through the screen's lifecycle
        if (getKoin().getScopeOrNull(name) == null) {
            // The close listener is registered only when this screen creates the scope, so a scope
            // that already exists is left open by this screen.
            addLifecycleListener(CloseHostedControllerAction(this, name))
        }
        // If a scope with this id already exists, it is reused, and every screen using the id gets
        // the same ViewModelSetup.
        getKoin().getOrCreateScope(name, qualifier).get(ViewModelSetup::class, null, null)
    }

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(R.layout.screen_invite_setup) { bindViews(this, it) }
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is DataAction -> {
                // A null payload becomes an empty string and fails the match, just as plain text
                // does, so only URL-shaped data is shared.
                if (Patterns.WEB_URL.matcher(action.data.orEmpty()).matches()) {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, action.data)
                        type = "text/plain"
                        // The new-task flag goes on the inner send intent, not on the chooser.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    startActivity(Intent.createChooser(shareIntent, "Отправить приглашения"))
                }
            }
        }
    }

    private fun bindViews(bind: BindableScreen.ControllerBinder, view: View) {
        bind.bind<View>(R.id.invite_button) { bindInviteButton(bind, this) }
        bind.bind<View>(R.id.close_button) { bindOpenRouterClick(this@InviteSetupScreen, this) }
        bind.bind<View>(R.id.skip_button) { bindSwitchClick(this@InviteSetupScreen, this) }
        bind.bind<View>(R.id.continue_button) { bindCollapsibleView(this@InviteSetupScreen, this) }
        // Events are subscribed only after all four buttons are bound.
        handleActions(viewModel.events)
    }

    // Creates the invite; errors are handled with the layout's context
    private fun bindInviteButton(bind: BindableScreen.ControllerBinder, scope: ViewBinder<View>) {
        // No click listener is set on this view, so loading starts as soon as binding runs;
        // failures go to ErrorHandler with the layout's context.
        scope.launch(Dispatchers.Main) {
            ErrorHandler.handle(bind.context) {
                viewModel.loadInviteLink()
            }
        }
    }

    // Shown while the flag is set; opens the next setup screen
    private fun bindCollapsibleView(screen: InviteSetupScreen, bind: ViewBinder<View>) {
        bind.view.applyInsetter { type(false, true) { padding() } }
        // The skip button binds the negated flow, so for each value exactly one of continue and
        // skip is visible.
        bind.bindVisible(screen.viewModel.inviteInProgress)

        val clickListener = ThrottledSendClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view.setOnClickListener(clickListener)
    }

    // Ignores clicks that follow the last accepted one within the interval
    private class ThrottledSendClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewBinder<View>,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            // With an interval of 300 and last = 1000, a tap at 1200 is dropped (1300 < 1200 is
            // false), a tap exactly at 1300 is also dropped because the test is strict, and a tap
            // at 1301 is accepted and sets last to 1301.
            if (last + interval < now) {
                last = now
                bind.view
                screen.rootRouter.pushController(FinishSetupScreen())
            }
            // always is false at every call site, so dropped taps do not extend the window.
            if (always) {
                last = now
            }
        }
    }

    // Replaces the root of the root router
    private fun bindOpenRouterClick(screen: InviteSetupScreen, bind: ViewBinder<View>) {
        val routerListener = ThrottledRouterClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view.setOnClickListener(routerListener)
    }

    private class ThrottledRouterClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewBinder<View>,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (last + interval < now) {
                last = now
                bind.view
                val rootRouter: Router = screen.rootRouter
                // setRootScreen puts MainScreen at the root of the root router, so pressing back
                // from there does not return to this setup screen.
                rootRouter.setRootScreen(MainScreen())
            }
            if (always) {
                last = now
            }
        }
    }

    // Shown while the flag is not set; opens the next setup screen
    private fun bindSwitchClick(screen: InviteSetupScreen, bind: ViewBinder<View>) {
        bind.view.applyInsetter { type(false, true) { padding() } }

        val flow = screen.viewModel.inviteInProgress
        bind.bindVisible(flow.map { !it })

        val switchListener = ThrottledNavigateClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view.setOnClickListener(switchListener)
    }

    private class ThrottledNavigateClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewBinder<View>,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (last + interval < now) {
                last = now
                bind.view
                // This is the same destination as continue, and it is reached from the skip button
                // while no invite is in progress.
                screen.rootRouter.pushController(FinishSetupScreen())
            }
            if (always) {
                last = now
            }
        }
    }

    // Closes the view model's scope when the lifecycle callback fires
    private class CloseHostedControllerAction(
        private val screen: BaseScreen,
        private val name: String
    ) : Controller.LifecycleListener() {

        override fun postDestroy(controller: Controller) {
            // The null-safe call makes this a no-op if the scope was already closed elsewhere.
            screen.getKoin().getScopeOrNull(name)?.close()
        }
    }
}
