/*
 * Hosts the about content in a Conductor-based composable screen, wiring each menu callback to the
 * view model, back to popping this controller and close to expanding a bottom sheet that shows
 * StartWorkScreen. The view model is fetched lazily from the root Koin scope on first use and
 * destroyed in the controller's postDestroy.
 */
package aboutapp

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.di3.StringIds
import app.navigation.ComposableScreen
import app.ui.bottomsheet2.BottomSheet
import app.ui.bottomsheet2.rememberBottomSheetState
import com.bluelinelabs.conductor.Controller

/**
 * The class takes no arguments.
 */
class AboutAppScreen() : ComposableScreen() {

  /**
   * Ignores the Bundle and delegates to the no-argument constructor.
   */
  constructor(bundle: Bundle) : this()

  // Resolved from the root Koin scope and destroyed together with this screen
  private val viewModel: AboutAppViewModel by lazy(LazyThreadSafetyMode.NONE) {
    // The destroy listener is added only on first access, so it is tied to the instance actually
    // fetched; LazyThreadSafetyMode.NONE means the first access is not synchronized.
    getKoin().scopeRegistry.rootScope.get<AboutAppViewModel>().also {
      addLifecycleListener(object : Controller.LifecycleListener() {
        override fun postDestroy(controller: Controller) {
          it.destroy()
        }
      })
    }
  }

  @Composable
  override fun ComposeContent() {
    val context = LocalContext.current
    val bsState = rememberBottomSheetState()
    // Evaluated on every recomposition and yields "Unknown" when the package info or its
    // versionName is unavailable.
    val appVersion = viewModel.getVersionName(context = context)

    showAboutContent(
      appVersion = appVersion,
      onFeedback = { openSection(context, AboutAppItemType.FEEDBACK) },
      onFriendsChat = { openSection(context, AboutAppItemType.FRIENDS_CHAT) },
      onKnowledgeBase = { openSection(context, AboutAppItemType.KNOWLEDGE_BASE) },
      onTerms = { openSection(context, AboutAppItemType.TERMS) },
      onPrivacy = { openSection(context, AboutAppItemType.PRIVACY) },
      onBack = {
        router.popController(this)
      },
      onClose = {
        bsState.expand()
      }
    )

    BottomSheet(
      state = bsState,
      title = stringResource(id = StringIds.addEmployees),
      content = {
        StartWorkScreen(
          scope = this
        )
      }
    )
  }

  fun openSection(context: Context, section: AboutAppItemType) {
    viewModel.openLink(context, section)
  }

}
