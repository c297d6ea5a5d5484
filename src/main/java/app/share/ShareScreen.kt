/*
 * Shows a share flow for an incoming Intent: a chat selector sits in a child router, a toolbar
 * offers a workspace switch, and a send button shares the parsed intent contents with the chosen
 * chat. The Intent is also saved in the screen's bundle under KEY_INTENT, so the Bundle
 * constructor can rebuild the screen from it. On send, the view model turns the first selected
 * chat and the contents into a deeplink, which is opened in place of this screen; a null result
 * shows a failure toast.
 */
package app.share

import app.R
import actions2.ToastAction
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.chat.model.SelectableChat
import app.chat.subtype.AvatarBadgeView
import app.chat.subtype.SubTypeChatSelector
import app.deeplink.createDeeplinkIntent
import app.image.ImageLoader
import app.navigation.BindableScreen
import app.navigation.setRootScreen
import app.navigation.finishActivityIfRoot
import app.phone.collectFirst
import app.phone.isAtLeastTiramisu
import app.chat4.SharingHandler
import app.workspaces.ActiveWorkspace
import workspaces.WorkspaceSelector
import bindings.ViewBinder
import bindings.bindVisibility
import bindings.launchOnClick
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import intent.IntentParcel
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import kotlin.LazyThreadSafetyMode

class ShareScreen(private val intent: Intent) : BindableScreen(bundleOf("KEY_INTENT" to intent)) {

    /**
     * Restores the Intent saved under KEY_INTENT, using the typed getParcelable on Tiramisu and
     * later and the deprecated untyped one before it; a missing value throws instead of building a
     * screen without an intent.
     */
    @Suppress("DEPRECATION")
    constructor(bundle: Bundle) : this(
        (if (isAtLeastTiramisu()) {
            bundle.getParcelable("KEY_INTENT", Intent::class.java)
        } else {
            bundle.getParcelable<Intent>("KEY_INTENT")
        }) ?: throw IllegalStateException("No parcelable in the bundle with key KEY_INTENT")
    )

    override fun createBinding() = bindLayout(R.layout.screen_share) { rootView ->
        val content = rootView.requireViewById<ViewGroup>(R.id.share_chat_container)

        val chatSelector = SubTypeChatSelector(null)
        val router = getChildRouter(content)

        // The selector must be the child router's root before the send button is bound, because
        // bindContent reads its selectedItems.
        router.setRootScreen(chatSelector)

        bind<MaterialToolbar>(R.id.share_toolbar) {
            bindToolbar(this@bindLayout.context)
        }

        bind<View>(R.id.share_send) {
            bindContent(chatSelector)
        }
    }

    private fun Menu.getOrAddMenuItem(id: Int): MenuItem {
        // Reuses an existing item with this id or adds one with an empty title, so the repeated
        // lookups in the toolbar bindings all reach the same item.
        return (findItem(id) ?: add(Menu.NONE, id, Menu.NONE, "")).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun ViewBinder<MaterialToolbar>.bindToolbar(context: Context) {
        view.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }

        view.setNavigationOnClickListener {
            navigateBack()
        }

        view.menu.getOrAddMenuItem(R.id.share_workspace).apply {
            val avatarBadgeView = AvatarBadgeView(context)
            // Clicks within 300 ms of the last accepted one are ignored
            var lastClickTime = 0L
            avatarBadgeView.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                // For example, with an accepted click at 1000 ms, a click at 1200 ms is dropped
                // because 1300 is not below 1200, while one at 1301 ms is accepted.
                if (lastClickTime + 300L < now) {
                    lastClickTime = now
                    mainScope.launch {
                        val context = avatarBadgeView.context
                        // A null result is passed on as -1L, and the original share intent is
                        // wrapped into the deeplink intent started for that workspace.
                        val workspaceId = WorkspaceSelector.showAndSelect(context, immediateScope)
                        startActivity(
                            createDeeplinkIntent(
                                IntentParcel(this@ShareScreen.intent),
                                context = context,
                                userId = workspaceId ?: -1L,
                            )
                        )
                    }
                }
            }

            actionView = avatarBadgeView
        }

        // Only non-null workspaces reach the badge, and if the action view is not an
        // AvatarBadgeView the avatar update is skipped.
        bind(shareService.activeWorkspace().filterNotNull()) { workspace ->
            val toolbarView = view.menu.getOrAddMenuItem(R.id.share_workspace)
            val badge = toolbarView.actionView as? AvatarBadgeView ?: return@bind
            ImageLoader.displayDefault(workspace.company.avatarImage(), badge.iconView)
        }

        bind(shareService.isWorkspaceSwitchHidden()) { isHidden ->
            view.menu.getOrAddMenuItem(R.id.share_workspace).isVisible = !isHidden
        }
    }

    private fun ViewBinder<MaterialToolbar>.navigateBack() {
        router?.finishActivityIfRoot()
    }

    private val shareService: ActiveWorkspace by inject()

    // The view model is destroyed together with this screen
    private val viewModel: ShareViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val screenViewModel = getKoin().get<ShareViewModel>()
        // The listener is added once, on the first access to viewModel; LazyThreadSafetyMode.NONE
        // means that access must not come from two threads at once.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                screenViewModel.destroy()
            }
        })
        screenViewModel
    }

    private fun ViewBinder<*>.bindContent(chatSelector: SubTypeChatSelector) {
        view.applyInsetter {
            type(navigationBars = true) {
                padding()
            }
        }

        // The send button is shown only while at least one chat is selected.
        bindVisibility(chatSelector.selectedItems.map(Set<SelectableChat>::isNotEmpty))

        launchOnClick {
            val contents = SharingHandler.parseShareContents(this@ShareScreen.intent)

            // The current selection is read once; only its first element is passed as the task.
            val selection = chatSelector.selectedItems.collectFirst()
            val deeplink = viewModel.shareWithContent(
                task = selection.first(),
                content = contents,
            )
            // On failure a toast is shown; on success the screen is popped and the deeplink
            // opened, but only if mainScope is still active when the call returns.
            if (deeplink == null) {
                handleAction(ToastAction(R.string.share_failed))
            } else if (mainScope.isActive) {
                router.popCurrentController()
                navigate(deeplink)
            }
        }
    }

    companion object
}
