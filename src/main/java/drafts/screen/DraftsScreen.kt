/*
 * Shows the drafts list as a Conductor screen drawn with Compose. A view model resolved from Koin
 * is created on first use, with its list type taken from the constructor flag, and is destroyed
 * after the controller's postDestroy. ComposeContent renders the view model's state and collects
 * its one-shot UI actions. Those actions drive dispatch, date picking, clipboard copying, list
 * scrolling and the actions bottom sheet. Attachment events either navigate to a task list or go
 * back to the view model.
 */
package drafts.screen

import actions.DownloadActionMarker
import actions.dispatchAction
import actions2.ActionMarker
import actions2.IndexAction
import app.attachments.AttachmentAction
import app.files.buildTaskList
import app.extensions.android.copyToClipboard
import app.extensions.android.findAppCompatActivity
import app.navigation.ComposableScreen
import app.navigation.viewContext
import app.ui.bottomsheet2.BottomSheet
import app.ui.bottomsheet2.rememberBottomSheetState
import android.os.Bundle
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bluelinelabs.conductor.Controller
import drafts.R
import app.drafts.CloseActions
import drafts.model.CopyText
import app.drafts.DraftListType
import app.drafts.OpenActions
import drafts.screen.components.PickDateTimeAction
import drafts.screen.components.showDraftActions
import drafts.screen.DraftsScreen as DraftsScreenImpl
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.parameter.parametersOf

/**
 * The flag is kept in the arguments bundle under "initScheduled" so the Bundle constructor can
 * rebuild the same screen.
 */
class DraftsScreen(navigateToScheduled: Boolean) : ComposableScreen(bundleOf("initScheduled" to navigateToScheduled)) {
    /**
     * The view model is built on first access, normally the first composition;
     * LazyThreadSafetyMode.NONE adds no locking around that.
     */
    private val viewModel: DraftsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val instance: DraftsViewModel = getKoin().scopeRegistry.rootScope.get(DraftsViewModel::class, null) {
            // false selects DraftListType.Basic and true selects DraftListType.Scheduled.
            parametersOf(if (!navigateToScheduled) DraftListType.Basic else DraftListType.Scheduled)
        }
        // The view model lives as long as this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                instance.destroy()
            }
        })
        instance
    }

    constructor(bundle: Bundle) : this(bundle.getBoolean("initScheduled"))

    @Composable
    override fun ComposeContent() {
        val listState = rememberLazyListState()
        val sheetState = rememberBottomSheetState()
        // Keying on both states restarts the collector if either is recreated; collectLatest
        // cancels the handling of an earlier action, such as a running scroll animation, when a
        // new one arrives.
        LaunchedEffect(listState, sheetState) {
            viewModel.uiActionFlow.collectLatest {
                // An action that matches no branch is dropped.
                when (it) {
                    is ActionMarker -> dispatchAction(it)
                    is DownloadActionMarker -> dispatchAction(it, viewModel)
                    is PickDateTimeAction -> it.launch(viewContext.findAppCompatActivity())
                    is IndexAction -> listState.animateScrollToItem(it.index)
                    is OpenActions -> sheetState.expandAsync()
                    is CloseActions -> sheetState.hideAsync()
                    is CopyText -> if (it.draft.text != null) viewContext?.copyToClipboard(it.draft.text, R.string.copied)
                }
            }
        }

        val state by viewModel.getState().collectAsStateWithLifecycle()
        // Whenever the selected type changes, the list jumps back to the first item with no
        // animation.
        LaunchedEffect(state.selectedType) {
            listState.scrollToItem(0, 0)
        }

        DraftsScreenImpl(
            state,
            listState,
            viewModel::onUiEvent,
        ) { attachmentAction, draftState ->
            if (attachmentAction is AttachmentAction.Open && attachmentAction.attachTask.isReady)
                // Opening an image attachment opens the drafts' attachments in the gallery instead of
                // dispatching to the view model.
                navigate(buildTaskList(draftState.attaches, attachmentAction.attachTask), router)
            else viewModel.dispatchAction(attachmentAction)
        }
        BottomSheet(
            sheetState,
            confirm = { !viewModel.atomicFlag.get() },
        ) { showDraftActions(state, viewModel::onUiEvent) }
    }
}
