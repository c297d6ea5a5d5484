package finish

import android.view.View
import app.R
import app.main.MainScreen
import app.navigation.BindableScreen
import app.navigation.rootRouter
import app.navigation.setRootScreen

/**
 * The last set-up page, pushed once the invite page is done (skipped or continued): its button
 * makes the main screen the root, so back no longer returns to the set-up pages.
 */
class FinishSetupScreen : BindableScreen() {

    override fun createBinding() = bindLayout(R.layout.screen_finish_setup) {
        bind<View>(R.id.continue_button) {
            view.setOnClickListener { rootRouter.setRootScreen(MainScreen()) }
        }
    }
}
