/*
 * Close callback that calls destroy on a view model, doing nothing for null.
 */
package app.di6

import app.navigation.BaseViewModel

internal object CallDestroyer : (BaseViewModel?) -> Unit {
  private fun destroyCall(value: BaseViewModel?) {
    value?.destroy()
  }

  override fun invoke(p1: BaseViewModel?) {
    destroyCall(p1)
  }
}
