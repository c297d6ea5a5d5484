/*
 * Shows the legal consent form for one account and, once acceptance succeeds, navigates to the
 * deeplink it was given. The account id and that deeplink are also written into the arguments
 * bundle, so the bundle constructor can rebuild the screen with the same values. The view model is
 * created lazily with the account id and reacts to the form's callbacks. Its events are connected
 * when the view is created: a DataAction leads to the stored deeplink and a ToastAction shows a
 * message. Continue runs the view model's accept step behind a loading dialog.
 */
package app.legal

import actions2.DataAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import app.deeplink.Deeplink
import app.dialogs.LoadingDialog
import kotlinx.coroutines.launch
import app.navigation.ComposableScreen
import app.navigation.getViewContext
import org.koin.core.parameter.parametersOf
import app.phone.isAtLeastTiramisu

class LegalScreen(private val accountId: Long, private val next: Deeplink) : ComposableScreen(
  bundleOf(ARG_ID to accountId, ARG_NEXT to next),
) {

  // Resolved from the root scope and destroyed together with this screen.
  private val viewModel: LegalViewModel by lazy(LazyThreadSafetyMode.NONE) {
    val model = getKoin().scopeRegistry.rootScope.get<LegalViewModel>(null) { parametersOf(accountId) }
    // The listener is registered on first access of viewModel, so postDestroy only destroys a
    // model that was actually created.
    addLifecycleListener(object : Controller.LifecycleListener() {
      override fun postDestroy(controller: Controller) {
        model.destroy()
      }
    })
    model
  }

  /**
   * Restoring from a bundle fails fast if the deeplink is missing, but a missing id silently
   * becomes 0 because getLong defaults to 0.
   */
  constructor(bundle: Bundle) : this(
    bundle.getLong(ARG_ID),
    (if (isAtLeastTiramisu()) bundle.getParcelable(ARG_NEXT, Deeplink::class.java) else bundle.getParcelable<Deeplink>(ARG_NEXT))
      ?: throw IllegalStateException("No parcelable in the bundle with key $ARG_NEXT"),
  )

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)
    viewModel.events.handleActions()
  }

  /**
   * Any other kind of action is ignored.
   */
  override fun handleAction(action: UiAction) {
    when (action) {
      is ToastAction -> action.show2(view)
      is DataAction -> navigate(next)
    }
  }

  @Composable
  override fun ComposeContent() {
    val state by viewModel.uiState.collectAsState()
    LegalScreenContent(
      state = state,
      onAcceptMail = viewModel::setPrivacyAccepted,
      onAcceptDocs = viewModel::setTermsAccepted,
      onBack = { router.popCurrentController() },
      onContinue = this::onContinue
    )
  }

  private fun onContinue() {
    // If the view has no context, for example after it was detached, the tap does nothing.
    val context = getViewContext() ?: return
    mainScope.launch {
      LoadingDialog.withLoading(context, viewModel::accept)
    }
  }

  companion object {
    private const val ARG_ID = "ARG_ID"
    private const val ARG_NEXT = "ARG_NEXT"
  }
}
