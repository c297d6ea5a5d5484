package app.links

import actions2.DeeplinkAction
import actions2.IntentAction
import actions2.UiAction
import android.content.Intent
import android.net.Uri
import app.navigation.DeeplinkRegistry

/**
 * Where a link that a message offers (a bot button's URL) leads: a link whose path one of the
 * app's deeplink parsers knows opens that screen in the app; any other link opens in the browser.
 */
class LinkRouter(private val registry: DeeplinkRegistry) {

    fun route(url: String): UiAction {
        val uri = Uri.parse(url)
        val deeplink = registry.findParser(uri)?.parseDeeplink(uri)
        return if (deeplink != null) DeeplinkAction(deeplink) else IntentAction(Intent(Intent.ACTION_VIEW, uri))
    }
}
