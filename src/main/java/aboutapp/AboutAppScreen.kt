package aboutapp

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.coroutines.bridge.CoroutineBridge
import app.di3.StringIds
import app.navigation.ComposableScreen
import app.ui.bottomsheet2.BottomSheet
import app.ui.bottomsheet2.rememberBottomSheetState
import controller.Controller
import controller.ControllerCallback

/**
 * The class takes no arguments; each instance gets its own coroutine bridge.
 */
class AboutAppScreen() : ComposableScreen(CoroutineBridge.create()) {

  /**
   * The bundle is never read, so a restored screen starts in the same state as a new one.
   */
  constructor(bundle: Bundle) : this()

  // Resolved from the root Koin scope and destroyed together with this screen
  private val viewModel: AboutAppViewModel by lazy(LazyThreadSafetyMode.NONE) {
    // The destroy callback is registered only on first access, so a screen whose content never ran
    // creates and destroys no view model.
    getKoin().scopeRegistry.rootScope.get<AboutAppViewModel>().also {
      registerCallback(object : ControllerCallback() {
        override fun onDestroy(controller: Controller) {
          it.destroy()
        }
      })
    }
  }

  @Composable
  override fun Content() {
    val context = LocalContext.current
    val bsState = rememberBottomSheetState()
    // This is read again on every recomposition. It never throws and falls back to "Unknown".
    val appVersion = viewModel.getVersionName(context = context)

    showAboutContent(
      appVersion = appVersion,
      onFeedback = { openSection(context, AboutAppItemType.FEEDBACK) },
      onFriendsChat = { openSection(context, AboutAppItemType.FRIENDS_CHAT) },
      onKnowledgeBase = { openSection(context, AboutAppItemType.KNOWLEDGE_BASE) },
      onTerms = { openSection(context, AboutAppItemType.TERMS) },
      onPrivacy = { openSection(context, AboutAppItemType.PRIVACY) },
      onBack = {
        navigator().pop(this)
      },
      onClose = {
        bsState.expand()
      }
    )

    // This sheet is shown together with the content. The toolbar's close button only expands it;
    // it does not pop the screen.
    BottomSheet(
      bsState = bsState,
      addButtonText = stringResource(id = StringIds.addEmployees),
      onDismiss = null,
      isDismissible = true,
      showDialog = {
        StartWorkScreen(
          scope = it
        )
      }
    )
  }

  fun openSection(context: Context, section: AboutAppItemType) {
    viewModel.openLink(context, section)
  }

}
