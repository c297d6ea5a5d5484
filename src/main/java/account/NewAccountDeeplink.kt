package account

import app.deeplink.Deeplink
import deeplinks.LegalDeeplink
import kotlinx.parcelize.Parcelize

/**
 * Wraps the route a new account goes to: the account's legal consent runs first and then
 * leads on to [next].
 */
@Parcelize
class NewAccountDeeplink(val accountId: Long, val next: Deeplink) : Deeplink {

    override fun forEach(block: Deeplink.() -> Unit) {
        LegalDeeplink(accountId, next).block()
    }
}
