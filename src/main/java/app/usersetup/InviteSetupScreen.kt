package app.usersetup

import kotlinx.coroutines.Dispatchers
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import actions.ScreenAction
import actions.ShareLinkAction
import android.content.Intent
import android.os.SystemClock
import android.util.Patterns
import android.view.View
import binding.ViewOwner
import binding.ViewScope
import binding.bindVisible
import binding.launch
import app.navigation.BaseScreen
import core.Screen
import core.replaceRoot
import errors.ErrorHandler
import insets.applyInsetter
import finish.FinishSetupScreen
import home.HomeScreen
import kotlinx.coroutines.flow.map
import res.R
import setup.SetupViewModel

class InviteSetupScreen : BaseScreen() {

    // Id and qualifier of the Koin scope that holds the view model
    private val name = SetupViewModel::class.java.name
    private val qualifier = vk.b(name)

    /**
     * NONE skips locking, so the first access must not come from two threads at once.
     */
    private val viewModel: SetupViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // A scope created here is closed again through the screen's lifecycle
        if (R0().i(name) == null) {
            m(CloseHostedControllerAction(this, name))
        }
        R0().g(name, qualifier).e(SetupViewModel::class, null, null)
    }

    override fun createLayout(): BaseScreen.Layout {
        return bindLayout(R.layout.screen_invite_setup, ::bindViews)
    }

    override fun onAction(action: ScreenAction) {
        when (action) {
            is ShareLinkAction -> {
                // Links that do not match WEB_URL are dropped without any feedback.
                if (Patterns.WEB_URL.matcher(action.link).matches()) {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, action.link)
                        type = "text/plain"
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    // The chooser is shown on every share, even when the user has a default app
                    // for text.
                    startActivity(Intent.createChooser(shareIntent, "Отправить приглашения"))
                }
            }
        }
    }

    private fun bindViews(bind: BaseScreen.Binder, view: View) {
        bind.bind(R.id.invite_button) { bindInviteButton(bind, this) }
        bind.bind(R.id.close_button) { bindOpenRouterClick(this@InviteSetupScreen, this) }
        bind.bind(R.id.skip_button) { bindSwitchClick(this@InviteSetupScreen, this) }
        bind.bind(R.id.continue_button) { bindCollapsibleView(this@InviteSetupScreen, this) }
        observeActions(viewModel.actions())
    }

    // Creates the invite; errors are handled with the layout's context
    private fun bindInviteButton(bind: BaseScreen.Binder, scope: ViewScope) {
        scope.launch(Dispatchers.Main) {
            ErrorHandler.handle(bind.context) {
                viewModel.createInvite()
            }
        }
    }

    // Shown while the flag is set; opens the next setup screen
    private fun bindCollapsibleView(screen: InviteSetupScreen, bind: ViewScope) {
        bind.view().applyInsetter { type(false, true) { d() } }
        bind.bindVisible(screen.viewModel.hasInvites())

        val clickListener = ThrottledSendClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view().setOnClickListener(clickListener)
    }

    // Ignores clicks that follow the last accepted one within the interval
    private class ThrottledSendClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewOwner,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        /**
         * Starting at 0 lets the first click pass once elapsedRealtime exceeds interval.
         */
        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            // Accepts a click only when more than interval ms have passed since the last accepted
            // one. With interval 300 and a click accepted at 1000, a click at 1300 is ignored and
            // one at 1301 passes.
            if (last + interval < now) {
                last = now
                bind.view()
                screen.push(FinishSetupScreen(), screen.rootRouter)
            }
            // With always false, ignored clicks leave last unchanged, so rapid tapping cannot keep
            // extending the window.
            if (always) {
                last = now
            }
        }
    }

    // Replaces the root of the root router
    private fun bindOpenRouterClick(screen: InviteSetupScreen, bind: ViewScope) {
        val routerListener = ThrottledRouterClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view().setOnClickListener(routerListener)
    }

    private class ThrottledRouterClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewOwner,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (last + interval < now) {
                last = now
                bind.view()
                val rootRouter: Router = screen.rootRouter
                // Unlike skip and continue, close replaces the root with HomeScreen instead of
                // pushing onto rootRouter.
                rootRouter.replaceRoot(HomeScreen())
            }
            if (always) {
                last = now
            }
        }
    }

    // Shown while the flag is not set; opens the next setup screen
    private fun bindSwitchClick(screen: InviteSetupScreen, bind: ViewScope) {
        bind.view().applyInsetter { type(false, true) { d() } }

        val flow = screen.viewModel.hasInvites()
        // Skip uses the negation of the same flow that drives continue_button's visibility, so the
        // two buttons switch together.
        bind.bindVisible(flow.map { !it })

        val switchListener = ThrottledNavigateClickListener(
            interval = 300,
            always = false,
            bind = bind,
            screen = screen
        )
        bind.view().setOnClickListener(switchListener)
    }

    private class ThrottledNavigateClickListener(
        private val interval: Long,
        private val always: Boolean,
        private val bind: ViewOwner,
        private val screen: InviteSetupScreen
    ) : View.OnClickListener {

        private var last = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (last + interval < now) {
                last = now
                bind.view()
                screen.push(FinishSetupScreen(), screen.rootRouter)
            }
            if (always) {
                last = now
            }
        }
    }

    // Closes the view model's scope when the lifecycle callback fires
    private class CloseHostedControllerAction(
        private val screen: Screen,
        private val name: String
    ) : Controller.LifecycleListener() {

        override fun postDestroy(controller: Controller) {
            screen.R0().i(name)?.c()
        }
    }
}
