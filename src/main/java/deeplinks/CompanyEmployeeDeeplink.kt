package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the company's employees list; [isFromNotification] when an employees notification led here.
 */
@Parcelize
class CompanyEmployeeDeeplink(val isFromNotification: Boolean = false) : Deeplink
