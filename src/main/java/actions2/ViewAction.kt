package actions2

import android.view.View

/**
 * An action that the screen carries out on its own view.
 */
interface ViewAction : UiAction {
    fun perform(view: View?)
}
