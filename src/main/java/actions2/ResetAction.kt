package actions2

/**
 * Signals a screen to perform a reset of its view.
 *
 */
object ResetAction : Action
