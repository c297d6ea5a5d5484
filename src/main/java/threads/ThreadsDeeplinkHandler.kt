/*
 * Turns threads-scheme URIs into deeplinks and opens the threads list screen for them.
 * parseDeeplink reads an optional thread message id, and navigate then acts on the resulting
 * deeplink.
 */
package threads

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.phone.isLongDefined
import com.bluelinelabs.conductor.Router
import deeplink.ThreadChatDeeplink
import kotlin.reflect.KClass
import threads3.ThreadsScreen
import threadsdeeplink.ThreadsDeeplink

object ThreadsDeeplinkHandler : DeeplinkNavigator, DeeplinkResolver {

    override fun parseDeeplink(uri: Uri): Deeplink {
        // A missing or non-numeric thread_message_id becomes -1 before the isLongDefined check;
        // for example, thread_message_id=42 gives 42 and thread_message_id=abc gives -1.
        val threadMessageId = uri.getQueryParameter("thread_message_id")
            ?.toLongOrNull() ?: -1L

        return if (threadMessageId.isLongDefined()) {
            ThreadChatDeeplink(threadMessageId = threadMessageId)
        } else {
            ThreadsDeeplink
        }
    }

    override fun fetchUserId(deeplink: Deeplink) = super.fetchUserId(deeplink)

    override fun getDeeplinks() = arrayOf<KClass<out Deeplink>>(
        ThreadsDeeplink::class,
    )

    override fun getSchemes() = arrayOf(
        "threads",
    )

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Only ThreadsDeeplink pushes a screen; any other deeplink is ignored here.
        if (deeplink is ThreadsDeeplink) {
            router.pushController(
                controller = ThreadsScreen(),
            )
        }
    }
}
