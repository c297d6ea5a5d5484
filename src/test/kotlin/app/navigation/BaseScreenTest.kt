/*
 * Exercises BaseScreen's action handling on a real Conductor router inside a Robolectric activity.
 * A deeplink group is resolved through the DeeplinkRegistry that the screens take from Koin and
 * pushes one screen per deeplink, and EmptyAction pops the top screen. Actions from a SharedFlow
 * bound in onViewCreated still reach the screen after the activity is recreated. The main looper
 * is idled after each step so that posted router transactions and flow collections run before the
 * assertions.
 */
package app.navigation

import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.UiAction
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.deeplink.Deeplink
import app.deeplink.DeeplinkGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import kotlinx.parcelize.Parcelize
import leakcanary.AppWatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableSharedFlow

@RunWith(RobolectricTestRunner::class)
class BaseScreenTest {

    /**
     * Carries only a title, which the navigator copies into the pushed screen's args and the
     * assertions read back.
     */
    @Parcelize
    class PageDeeplink(val title: String) : Deeplink

    /**
     * run exposes handleAction so the test can send an action straight to a screen.
     */
    class PageScreen(args: Bundle? = null) : BaseScreen(args) {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)

        fun run(action: UiAction) = handleAction(action)
    }

    /** Handles the actions of [actions] from its view's creation on, as the app's screens bind their view models' events. */
    class ActionsScreen(args: Bundle? = null) : BaseScreen(args) {
        /**
         * The one buffer slot lets tryEmit from the test succeed while a collector is subscribed
         * but not yet ready to take the value.
         */
        val actions = MutableSharedFlow<UiAction>(extraBufferCapacity = 1)

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)

        /**
         * This runs for every new view, so a recreated view subscribes to the same flow again.
         */
        override fun onViewCreated(view: View) = handleActions(actions)
    }

    class PageNavigator : DeeplinkNavigator {
        /**
         * Registers only PageDeeplink, and navigate casts to it, so any other deeplink would fail
         * here.
         */
        override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(PageDeeplink::class)

        override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
            // The title goes under "title". The root screen is built without args, so its
            // getString("title") is null.
            router.pushController(PageScreen(Bundle().apply { putString("title", (deeplink as PageDeeplink).title) }))
        }
    }

    @Test
    fun deeplinkGroupPushesEachScreenInOrderAndEmptyActionPopsTheTopOne() {
        val registry = DeeplinkRegistry()
        val navigator = PageNavigator()
        // The navigator is registered under its own deeplink classes, so the registry can resolve
        // PageDeeplink to it.
        registry.registerNavigator(navigator.getDeeplinks(), navigator)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // BaseScreen reports destroyed screens and views to the watcher, which must be installed.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // The app's Application started Koin; the screens find the registry there.
        loadKoinModules(module { single { registry } })
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // A null saved state gives a fresh router with an empty backstack.
        val router = Conductor.attachRouter(activity, container, null)
        val root = PageScreen()
        router.setRoot(RouterTransaction.with(root))
        // Lets the root transaction finish before any action is sent.
        shadowOf(Looper.getMainLooper()).idle()

        // The group's deeplinks are handled in order, each pushed on top, so the backstack becomes
        // null, "first", "second".
        root.run(DeeplinkAction(DeeplinkGroup.of(PageDeeplink("first"), PageDeeplink("second"))))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, "first", "second"), router.backstack.map { it.controller.args.getString("title") })

        (router.backstack.last().controller as PageScreen).run(EmptyAction)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, "first"), router.backstack.map { it.controller.args.getString("title") })
    }

    @Test
    fun aScreensActionsAreStillHandledOnItsNewViewAfterTheActivityIsRecreated() {
        // The ActivityController is kept so the activity can be recreated later.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(controller.get().application, watchersToInstall = emptyList())
        // Gives any activity a fresh container and a router attached to it. After recreation the
        // returned router is not used, and the assertion reads the first router's backstack.
        fun attach(activity: Activity) = FrameLayout(activity).let { container ->
            activity.setContentView(container)
            Conductor.attachRouter(activity, container, null)
        }
        val router = attach(controller.get())
        router.setRoot(RouterTransaction.with(ActionsScreen()))
        val screen = ActionsScreen()
        // The root plus this screen make a backstack of 2, so a single pop leaves 1.
        router.pushController(RouterTransaction.with(screen))
        shadowOf(Looper.getMainLooper()).idle()

        // As turning the phone does: the activity is made anew, and the screen's view with it.
        controller.recreate()
        attach(controller.get())
        shadowOf(Looper.getMainLooper()).idle()

        // The action goes into the flow of the instance the test pushed. A backstack of 1 shows
        // that this instance, bound on its new view, handled it.
        screen.actions.tryEmit(EmptyAction)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, router.backstack.size)
    }
}
