/*
 * Hosts the app's bottom-navigation shell: each tab id maps to an ItemCategory, and
 * navigateToRoute pushes that tab's screen into a child router attached to the container view. The
 * menu is rebuilt every time the feature set from Config changes. The view model supplies badge
 * counts and decides whether an initial tab is selected. The selected tab id is written to the
 * saved state and read back on restore to show the same tab. On Android 12 and later it can also
 * offer, at most once per two days, to open the system link-handling settings for this app.
 */
package app.main

import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import app.company.employees.CompanyEmployeesScreen
import app.datastore2.SimpleDataStore
import app.datastore2.stringStore
import app.discussions.chats.ChatsScreen
import app.config.Config
import app.flow.listenTo
import app.model.ItemCategory
import app.navigation.BindableScreen
import app.navigation.Reselectable
import app.navigation.getTopController
import app.navigation.pushScreen
import app.tasks.screen.TasksScreen
import bindings.bindBadge
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.android.material.bottomnavigation.BottomNavigationView
import dev.chrisbanes.insetter.applyInsetter
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.Hours
import org.koin.core.component.get
import others.screen.OthersScreen
import com.belbero.pachca.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import threads3.ThreadsScreen

/**
 * When initialRoute is null, the Discussions tab is the one selected once the view model is ready.
 */
class MainScreen(private val initialRoute : ItemCategory? = null) : BindableScreen() {

	companion object {

		/**
		 * Bundle key for the bottom-navigation item id that was selected when the view state was
		 * saved.
		 */
		private const val KEY_MENU_ITEM_ID = "KEY_MENU_ITEM_ID"

	}

	/**
	 * Created on first access and destroyed in postDestroy, so it lives as long as this
	 * controller. NONE skips locking, so it must only be reached from the main thread.
	 */
	private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
		getKoin().get<MainViewModel>().also {
			addLifecycleListener(object : Controller.LifecycleListener() {
				override fun postDestroy(controller : Controller) {
					it.destroy()
				}
			})
		}
	}

	/**
	 * The menu item id is the route's id, so selection callbacks, navigateToRoute and bindBadge
	 * can all match items by ItemCategory.id.
	 */
	private fun addMenuItem(menu : Menu, route : ItemCategory, @StringRes title : Int, @DrawableRes icon : Int) {
		menu.add(Menu.NONE, route.id, 0, title)
			.setIcon(icon)
	}

	/**
	 * Only the top of the backstack is compared: if a screen of the chosen tab's type is already
	 * on top, nothing is pushed, so repeated or restored selections don't stack copies; otherwise
	 * a new instance is pushed on top.
	 */
	private fun navigateToRoute(router : Router, id : Int) {
		when (ItemCategory.findById(id)) {
			ItemCategory.DISCUSSIONS -> {
				if (router.backstack.isEmpty() || router.backstack.last().controller !is ChatsScreen) {
					router.pushScreen(ChatsScreen())
				}
			}
			ItemCategory.THREADS -> {
				if (router.backstack.isEmpty() || router.backstack.last().controller !is ThreadsScreen) {
					router.pushScreen(ThreadsScreen())
				}
			}
			ItemCategory.EMPLOYEES -> {
				if (router.backstack.isEmpty() || router.backstack.last().controller !is CompanyEmployeesScreen) {
					router.pushScreen(CompanyEmployeesScreen())
				}
			}
			ItemCategory.TASKS -> {
				if (router.backstack.isEmpty() || router.backstack.last().controller !is TasksScreen) {
					router.pushScreen(TasksScreen(-1L, true))
				}
			}
			ItemCategory.OTHERS -> {
				if (router.backstack.isEmpty() || router.backstack.last().controller !is OthersScreen) {
					router.pushScreen(OthersScreen())
				}
			}
		}
	}

	/**
	 * Runs only when at least one host for this package is in DOMAIN_STATE_NONE. For example, with
	 * a stored time of Monday 10:00, a check on Wednesday 12:00 is 50 hours later, which is over
	 * 48, so the dialog is shown and the time is reset; at 47 hours nothing happens.
	 */
	private fun requestDeeplinkHandlingAuthorization(context : Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return
		}
		val userState = context.getSystemService(DomainVerificationManager::class.java)
			?.getDomainVerificationUserState(context.packageName)
			?: return
		val unverified = userState.hostToStateMap
			?.filterValues { it == DomainVerificationUserState.DOMAIN_STATE_NONE }
			?.takeIf { it.isNotEmpty() }
			?: return
		mainScope.launch {
			val store = get<SimpleDataStore>()
			val lastRequestTimestampStore = store.stringStore("deeplink_handling_manual_request_last_timestamp")
			val lastRequestTimestamp = lastRequestTimestampStore.awaitValue()
			if (lastRequestTimestamp.isBlank()) {
				// The first check only remembers when it happened
				lastRequestTimestampStore.set(DateTime.now().toString())
				return@launch
			}
			val requestedLongAgo = runCatching {
				abs(Hours.hoursBetween(DateTime.parse(lastRequestTimestamp), DateTime.now()).hours) > 48
			}.getOrDefault(false)
			if (!requestedLongAgo) {
				// Request is too early or the timestamp is unreadable
				return@launch
			}
			// The time is saved before the dialog appears, so choosing Later or dismissing it
			// still starts a new 48-hour wait.
			lastRequestTimestampStore.set(DateTime.now().toString())
			delay(1000L)
			MaterialAlertDialogBuilder(context)
				.setTitle(R.string.main_bio_dialog_header)
				.setMessage(R.string.main_bio_dialog_title)
				.setPositiveButton(R.string.main_bio_dialog_ok) { _, _ ->
					context.startActivity(Intent(
						Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
						Uri.parse("package:${context.packageName}")
					))
				}
				.setNegativeButton(R.string.main_bio_dialog_later) { _, _ ->
					// Do nothing
				}
				.show()
		}
	}

    /**
     * Falls back to the first menu item's id, or navigation_discussions if the menu has no items
     * yet, when no tab id was saved.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
		super.onRestoreViewState(view, savedViewState)

        val container = view.findViewById<ViewGroup>(R.id.container)!!
        val navigation = view.findViewById<BottomNavigationView>(R.id.navigation)!!

        val routerToPush = getChildRouter(container)
	    val menuItem = navigation.menu.children.firstOrNull()

	    navigateToRoute(routerToPush, savedViewState.getInt(
			    KEY_MENU_ITEM_ID,
			    if (menuItem != null) {
				    menuItem.itemId
			    } else {
				    R.id.navigation_discussions
			    }
	    ))
    }

    /**
     * Child-router pop mode, menu contents, listeners, badges and the link-handling check are all
     * set up here each time the binding is created.
     */
    override fun createBinding() = bindLayout(R.layout.screen_main) {
		val coordinatorLayout = bindView<CoordinatorLayout>(R.id.container) {}.view
		// The tab's first screen stays: Back there is left to the activity, which closes.
		getChildRouter(coordinatorLayout).setPopRootControllerMode(Router.PopRootControllerMode.NEVER)

		bindView<BottomNavigationView>(R.id.navigation) {
			view.applyInsetter {
				type(navigationBars = true) {
					padding()
				}
			}

			// Each emission clears and re-adds all items, so the Employees tab shows up or
			// disappears as "employees_read" enters or leaves the features.
			Config.features.listenTo(binderScope) { features ->
				view.menu.clear()

				view.menu.apply {
					addMenuItem(this, ItemCategory.DISCUSSIONS, R.string.menu_discussions, R.drawable.ic_chat)
					addMenuItem(this, ItemCategory.THREADS, R.string.menu_threads, R.drawable.ic_dynamic_feed)
					if (features.contains("employees_read")) {
						addMenuItem(this, ItemCategory.EMPLOYEES, R.string.menu_employees, R.drawable.ic_users)
					}
					addMenuItem(this, ItemCategory.TASKS, R.string.menu_tasks, R.drawable.ic_check_circle)
					addMenuItem(this, ItemCategory.OTHERS, R.string.menu_others, R.drawable.ic_options)
				}

				if (viewModel.ready) {
					// Select the initial route and show its screen
					val selected = initialRoute ?: ItemCategory.DISCUSSIONS

					// If setting selectedItemId also fires the selection listener, the
					// top-of-backstack check in navigateToRoute keeps the screen from being pushed
					// twice.
					view.selectedItemId = selected.id
					navigateToRoute(getChildRouter(coordinatorLayout), selected.id)

					viewModel.pushed = false
				}
			}

			// Returning true lets the view mark the tapped item as selected.
			view.setOnItemSelectedListener { item ->
				navigateToRoute(getChildRouter(coordinatorLayout), item.itemId)
				true
			}

			// Tapping the current tab again is forwarded only to a top controller that implements
			// Reselectable.
			view.setOnItemReselectedListener {
				(getChildRouter(coordinatorLayout).getTopController() as? Reselectable)?.onReselected()
			}

			// Badges go to three tabs by id; Employees and Others get none.
			bindBadge(viewModel.unmutedCount, ItemCategory.DISCUSSIONS.id)
			bindBadge(viewModel.totalCount, ItemCategory.THREADS.id)
			bindBadge(viewModel.badgeCount, ItemCategory.TASKS.id)
		}
		requestDeeplinkHandlingAuthorization(context)
	}

	/**
	 * The id saved here is what onRestoreViewState passes to navigateToRoute.
	 */
	override fun onSaveViewState(view : View, outState : Bundle) {
		super.onSaveViewState(view, outState)
		outState.putInt(KEY_MENU_ITEM_ID, view.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId)
	}

}
