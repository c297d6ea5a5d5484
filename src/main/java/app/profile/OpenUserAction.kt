/*
 * Stateless UiAction singleton; as a data object, every reference compares equal.
 */
package app.profile

import actions2.UiAction

data object OpenUserAction : UiAction
