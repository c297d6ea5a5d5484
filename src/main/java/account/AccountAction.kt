/*
 * Two account actions: adding a new account or logging out.
 */
package account

internal enum class AccountAction {
  ADD_NEW,
  LOGOUT,
}
