package app.notes.di

import Z4.i_2
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import navigation.pushController
import note.screen.NoteFragment
import app.select.key.SelectionKey
import kotlin.reflect.KClass

class NoteDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: i_2, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type is ignored.
        if (deeplink is SelectionKey) {
            router.pushController(
                NoteFragment(deeplink.id, deeplink.editable),
            )
        }
    }

    /**
     * This list must match the types that navigate handles.
     */
    override val deeplinks: Array<KClass<out Deeplink>>
        get() = arrayOf(SelectionKey::class)
}
