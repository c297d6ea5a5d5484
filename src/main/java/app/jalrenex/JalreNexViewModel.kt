package app.jalrenex

import discussions.repository.JalreNexDataSource
import app.navigation.BaseViewModel

class JalreNexViewModel : BaseViewModel() {
    /**
     * Runs under this view model's job; the screen calls destroy() from postDestroy.
     */
    val chats = JalreNexDataSource(job)
}
