package folder

import com.bluelinelabs.conductor.Controller
import app.navigation.BaseViewModel

/**
 * Calls destroy on the model when the controller is destroyed.
 */
internal class ScreenDestroyer(
    private val screenModel: BaseViewModel
) : Controller.LifecycleListener() {

    override fun postDestroy(controller: Controller) {
        screenModel.destroy()
    }
}
