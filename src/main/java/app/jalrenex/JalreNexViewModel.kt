package app.jalrenex

import discussions.repository.JalreNexDataSource
import app.navigation.BaseViewModel

class JalreNexViewModel : BaseViewModel() {
    /**
     * Runs in this view model's scope; the screen calls destroy() from postDestroy.
     */
    val chats = JalreNexDataSource(scope)
}
