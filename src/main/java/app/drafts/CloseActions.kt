/*
 * Singleton UiAction with no data, so every use is the same instance.
 */
package app.drafts

import actions2.UiAction

data object CloseActions : UiAction
