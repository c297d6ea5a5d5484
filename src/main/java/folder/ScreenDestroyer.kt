package folder

import Z4.d_2
import app.navigation.BaseViewModel

/**
 * Calls destroy on the model when the controller callback k fires.
 */
internal class ScreenDestroyer(
    private val screenModel: BaseViewModel
) : d_2.e_2() {

    override fun k(controller: d_2) {
        screenModel.destroy()
    }
}
