/*
 * Lists the three authentication modes that AuthModeArgs carries through a Parcel.
 */
package app.auth

enum class AuthMode {

  LOGIN,
  REGISTER,
  ADD_ACCOUNT,

}
