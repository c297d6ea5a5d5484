/*
 * Routes SelectionKey deeplinks to a NoteFragment pushed onto the Conductor router, and reports
 * SelectionKey as the only deeplink type it handles.
 */
package app.notes.di

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import com.bluelinelabs.conductor.Router
import note.screen.NoteFragment
import app.select.key.SelectionKey
import kotlin.reflect.KClass

class NoteDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Other deeplink types are silently ignored, and the animate flag is not used.
        if (deeplink is SelectionKey) {
            router.pushController(
                NoteFragment(deeplink.id, deeplink.isEditable),
            )
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(SelectionKey::class)
}
