/*
 * Shows one user, chosen by id, and lets the user start an ownership transfer to them, closing the
 * screen when it succeeds. The id is stored in the argument bundle so that the bundle constructor
 * can rebuild the screen with the same id, and the view model is created with it. The avatar, name
 * and contact views each map the view model's userFlow. A tap on the click target calls transfer,
 * and the results come back as actions that handleAction turns into a snackbar or a pop.
 */
package transferowner

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import app.R
import app.navigation.BindableScreen
import bindings.ViewBinder
import bindings.bindText
import com.google.android.material.appbar.MaterialToolbar
import dev.chrisbanes.insetter.applyInsetter
import app.ui.extensions.bindAvatar
import app.navigation.viewModel
import com.belbero.images.view.AvatarImageView
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.parametersOf

class TransferOwnershipScreen(
    private val userId: Long,
) : BindableScreen(
     args = bundleOf(ARG_ID to userId)
) {

    private val viewModel: TransferOwnershipViewModel by viewModel { parametersOf(userId) }

    override fun createBinding() = bindLayout(R.layout.d) {
        bindLayout()
    }

    private fun BindableScreen.ControllerBinder.bindLayout() {
        bindView<MaterialToolbar>(R.id.q) { bindToolbar() }
        bindView<AvatarImageView>(R.id.t) { bindAvatarView() }
        bindView<TextView>(R.id.v) { bindName() }
        bindView<TextView>(R.id.u) { bindContacts() }
        bindView<View>(R.id.r) { bindClickListener() }
        // Passes the view model's events to this screen's action handling, where handleAction
        // below reacts to them.
        handleActions(viewModel.events)
    }

    private fun ViewBinder<MaterialToolbar>.bindToolbar() {
        view.applyInsets()
        view.setNavigationOnClickListener {
            onNavigateUp(it)
        }
    }

    private fun View.applyInsets() {
        applyInsetter {
            type(false, true, false, false, false, true) { padding() }
        }
    }

    /**
     * Pops this screen off the router, the same step taken after a successful transfer.
     */
    private fun onNavigateUp(view: View) {
        router.popCurrentController()
    }

    private fun ViewBinder<AvatarImageView>.bindAvatarView() {
        bindAvatar(viewModel.userFlow.map { it.thumbCircleAvatarImage() })
    }

    private fun ViewBinder<TextView>.bindName() {
        bindText(viewModel.userFlow.map { it.displayName })
    }

    private fun ViewBinder<TextView>.bindContacts() {
        bindText(viewModel.userFlow.map { it.contact(view.context) })
    }

    private fun ViewBinder<View>.bindClickListener() {
        // This value lives in the listener's closure, so each binding keeps its own throttle
        // state. At 0, the first tap passes once elapsedRealtime exceeds 300. For example, a tap
        // at 1000 ms is accepted, one at 1200 is rejected because 1300 is not below 1200, and one
        // at 1301 is accepted.
        var lastClickTime = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignores taps that follow the previous accepted one too closely
            if (lastClickTime + CLICK_THROTTLE_MS < now) {
                lastClickTime = now
                viewModel.transfer()
            }
        }
    }

    /**
     * EmptyAction signals a finished transfer and closes the screen. Any other action type is
     * ignored.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is SnackbarAction -> action.show(view)
            is EmptyAction -> router.popCurrentController()
            else -> Unit
        }
    }

    /**
     * Rebuilds the screen from its saved arguments. Bundle.getLong yields 0 when ARG_ID is absent.
     */
    constructor(bundle: Bundle):
            this(userId = bundle.getLong(ARG_ID))

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val CLICK_THROTTLE_MS = 300L
    }
}
