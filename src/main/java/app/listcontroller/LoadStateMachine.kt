/*
 * Tracks the visible range and a lock state that decides whether more loading may start.
 * updateRange stores the range and calls the onRangeChanged hook. updateState applies a new state
 * unless allowTransition refuses it or the call is forced. It then records the item count at lock
 * time and the expected growth, and informs stateListener. Subclasses use hasEnoughItems to wait
 * until the list has grown by the expected amount since it was locked.
 */
package app.listcontroller

abstract class LoadStateMachine {
  /**
   * The machine starts LOCKED; the range fields stay at -1 until the first updateRange.
   */
  private var state = LockState.LOCKED
  var highest = -1
  var lowest = -1
  var itemCount = -1
  protected var lockedItemCount: Int = -1
  /**
   * -1 means no growth is required before loading may trigger again.
   */
  protected var expectedCountChange: Int = -1
  var stateListener: (LockState) -> Unit = this::ignoreState

  protected open fun allowTransition(newState: LockState) = true

  private fun ignoreState(state: LockState) {}
  protected open fun getState(): LockState = state
  fun isDisabled() = getState() == LockState.DISABLED
  fun isLocked() = getState() == LockState.LOCKED

  /**
   * Locked at 30 and expecting 30: a count of 45 gives 15 < 30, so false, and a count of 60 gives
   * true.
   */
  protected fun hasEnoughItems(itemCount: Int) =
      expectedCountChange == -1 || (itemCount - lockedItemCount) >= expectedCountChange

  open fun onRangeChanged(lowest: Int, highest: Int, itemCount: Int) {}

  protected open fun setState(state: LockState) {
    this.state = state
  }

  open fun updateRange(lowest: Int, highest: Int, itemCount: Int) {
    // && binds tighter than ||, so an item count of zero or an unchanged range each return early
    // without calling the hook.
    if (itemCount == 0 || this.lowest == lowest && this.highest == highest && this.itemCount == itemCount) {
      return
    }

    this.highest = highest
    this.lowest = lowest
    this.itemCount = itemCount

    onRangeChanged(lowest, highest, itemCount)
  }

  open fun updateState(newState: LockState, forced: Boolean = false, expectCountChange: Int = -1) {
    // Only positive values overwrite the expectation; the default -1 keeps the earlier one.
    if (expectCountChange > 0) {
      expectedCountChange = expectCountChange
    }

    // forced skips allowTransition, which in a subclass may have side effects.
    if (!forced && !allowTransition(newState)) {
      return
    }

    setState(newState)
    lockedItemCount = if (newState == LockState.LOCKED) itemCount else -1
    // Unlocking clears the expectation; LOCKED and DISABLED keep it.
    expectedCountChange = if (newState != LockState.UNLOCKED) expectedCountChange else -1
    // The listener runs only when a transition was applied, after the fields are updated.
    stateListener(newState)
  }
}
