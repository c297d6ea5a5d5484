/*
 * Sealed marker for the actions that dispatchAction on a screen routes.
 */
package actions

import actions2.UiAction

sealed interface DownloadActionMarker : UiAction
