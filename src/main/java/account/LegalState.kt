/*
 * Legal consent flags and document URLs; empty has neither flag accepted.
 */
package account

data class LegalState(
  val hasAcceptedDocs: Boolean,
  val hasAcceptedMail: Boolean,
  val privacyPolicyURL: String,
  val termsOfServiceURL: String
) {
  companion object {
    val empty = LegalState(false, false, "", "")
  }
}
