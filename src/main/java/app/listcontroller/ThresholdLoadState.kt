/*
 * A LoadStateMachine that calls boundReached when loading should start. That requires the state to
 * be UNLOCKED, a visible position to be known, the count to have grown enough since the last lock,
 * and checkThreshold to agree. A range change that meets these conditions locks the machine first
 * and then fires. A request to unlock that already meets them fires boundReached and is refused,
 * so the machine stays in its current state.
 */
package app.listcontroller

class ThresholdLoadState(
  private val threshold: Int,
  private val boundReached: () -> Unit,
  private val checkThreshold: (
    threshold: Int,
    lowestPosition: Int,
    highestPosition: Int,
    itemCount: Int,
  ) -> Boolean,
) : LoadStateMachine() {
  private fun shouldTrigger(
    state: LockState,
    threshold: Int,
    lowest: Int,
    highest: Int,
    itemCount: Int,
  ) =
    state == LockState.UNLOCKED && (lowest >= 0 || highest >= 0) && (itemCount >= 0) && hasEnoughItems(
      itemCount,
    ) && checkThreshold(threshold, lowest, highest, itemCount)

  /**
   * Checks the requested state, not the current one, so only a request to unlock can trigger here.
   */
  override fun allowTransition(newState: LockState): Boolean {
    return if (shouldTrigger(newState, threshold, lowest, highest, itemCount)) {
      boundReached()
      false
    } else {
      true
    }
  }

  override fun onRangeChanged(
    lowest: Int,
    highest: Int,
    itemCount: Int,
  ) {
    if (shouldTrigger(getState(), threshold, lowest, highest, itemCount)) {
      // Locking before the callback makes shouldTrigger false for any range update during
      // boundReached. lockedItemCount takes the count that updateRange has just stored.
      updateState(LockState.LOCKED, forced = true)
      boundReached()
    }
  }
}
