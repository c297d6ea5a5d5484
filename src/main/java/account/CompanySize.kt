/*
 * Pairs each company-size bucket with a title resource and a range label such as 1-100.
 */
package account

import app.workspaces.ViewIdRes

enum class CompanySize(
  val title: Int,
  val string: String,
) {
  UNSPECIFIED(ViewIdRes.companySizeUnspecified, ""), MICRO(ViewIdRes.companySizeMicro, "1-100"), SMALL(ViewIdRes.companySizeSmall, "101-1000"), NORMAL(ViewIdRes.companySizeNormal, "1001-5000"), LARGE(ViewIdRes.companySizeLarge, "5000+")
}
