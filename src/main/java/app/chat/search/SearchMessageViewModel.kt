/*
 * Holds the search state that the tabs share: one query flow drives the all, files and links data
 * sources, which all run under the view model's job. Query changes are debounced and deduplicated
 * before reaching the sources. UI actions are emitted on the main dispatcher, and attachment
 * actions go to AttachComponent with this view model as the AttachView.
 */
package app.chat.search

import actions2.UiAction
import app.attachment.AttachTask
import app.attachments.AttachComponent
import app.attachments.AttachView
import app.attachments.AttachmentAction
import app.chat2.SearchMessagesDataSource
import app.navigation.BaseViewModel
import com.belbero.repository.message.SearchFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SearchMessageViewModel(chatId: Long, initialSearchQuery: String?) : BaseViewModel(),
    AttachView {
    // Search query state
    val queryState = MutableStateFlow(initialSearchQuery ?: "")

    val actionFlow = MutableSharedFlow<UiAction>()

    override val scope2: CoroutineScope get() = scope

    /**
     * A null filter means unfiltered results.
     */
    private val allTab = SearchMessagesDataSource(chatId, null, job)
    private val filesTab = SearchMessagesDataSource(chatId, SearchFilter.FILES, job)
    private val linksTab = SearchMessagesDataSource(chatId, SearchFilter.LINKS, job)

    // Expose data sources for each tab
    val allResults: SearchMessagesDataSource get() = allTab
    val fileResults: SearchMessagesDataSource get() = filesTab
    val linkResults: SearchMessagesDataSource get() = linksTab

    init {
        // Update all data sources when search query changes
        queryState
            .debounce(500)
            .distinctUntilChanged()
            .onEach { newQuery ->
                allTab.setSearchQuery(newQuery)
                filesTab.setSearchQuery(newQuery)
                linksTab.setSearchQuery(newQuery)
            }
            .launchIn(scope)
    }

    override fun sendUiAction(action: UiAction) {
        // The flow has no replay or buffer, so the emit waits for subscribers and is lost if none
        // are collecting; launching keeps the caller from suspending.
        scope.launch(Dispatchers.Main.immediate) {
            actionFlow.emit(action)
        }
    }

    /** Attachment actions of the found messages (download, open, share...) go to AttachComponent. */
    override fun dispatchAction(action: AttachmentAction) = AttachComponent.onAttachAction(this, action)

    /** The search results keep their rows; nothing is dropped here. */
    override fun notifyAttachRemoved(attachTask: AttachTask) = Unit
}
