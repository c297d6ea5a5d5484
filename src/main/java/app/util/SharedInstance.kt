/*
 * A single stateless UiAction shared by every user.
 */
package app.util

import actions2.UiAction

object SharedInstance : UiAction
