/*
 * Forwards one message, identified by its id, to chats the user picks from a searchable,
 * selectable list. The screen creates its own chat scope and resolves a view model with the
 * message id and scope id. The view model's action stream is consumed in two places: the base
 * screen handles every action except IndexAction, and a collector inside the composition turns
 * IndexAction into a list scroll. The composed UI reads the query, selection, list-state and
 * sender-mode flows and writes back through toggleItem, query, messageRef, handleMention and
 * forward. While at least one chat is selected, a bottom panel with a message editor appears, and
 * floating mentions are placed using the editor's caret offset.
 */
package app.forward2

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import com.belbero.messenger.input.RichEditText
import kotlinx.coroutines.flow.filterIsInstance
import java.util.UUID
import org.koin.core.component.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import actions2.IndexAction
import actions2.UiAction
import ui.list.ListState
import forward.components.ForwardBottomPanel
import forward.components.SelectableChatList
import forward.components.SelectableChatStateIndicator
import app.images.AvatarChip
import app.message.task.MarkupContent
import app.messenger.component.createChatScope
import app.navigation.ComposableScreen
import app.resources.R
import app.store.IdTokenStore
import app.store.latestId
import app.mention.FloatingMentions
import app.tasks.sender.MentionHolder
import app.tasks.sender.SenderDisplay
import app.tasks.sender.iconRes
import app.tasks.sender.subtitleRes
import app.tasks.sender.titleRes
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import app.ui.chips.ChipsRow
import app.ui.compose.SimpleAppbar
import app.compose.utils.visibleItemsPositions

/**
 * The id goes into the argument bundle under "ARG_ID", the same key the Bundle constructor reads
 * when the screen is rebuilt from its arguments.
 */
class ForwardScreen(private val messageId: Long) : ComposableScreen(bundleOf("ARG_ID" to messageId)) {

	/**
	 * Bundle.getLong returns 0 when the key is absent, so a bundle without "ARG_ID" yields message
	 * id 0.
	 */
	constructor(args: Bundle) : this(args.getLong("ARG_ID"))

	/**
	 * A new random id for each instance, so each screen asks for its own chat scope and passes a
	 * distinct scope id to the view model.
	 */
	private val scopeId: String = UUID.randomUUID().toString()

	/**
	 * When this is null, the view model below is taken from the root scope instead.
	 */
	private val scope: Scope? = createChatScope(scopeId)

	/**
	 * This is read from the token store on every access rather than cached, so each MentionHolder
	 * gets the id that is current when a task is tapped.
	 */
	val userId: Long
		get() = get<IdTokenStore>().latestId()

	// Resolved from the screen scope first, falling back to the root scope; destroyed with the controller.
	private val viewModel: ForwardViewModel by lazy(LazyThreadSafetyMode.NONE) {
		// Both lookups receive the same messageId and scopeId parameters.
		val parameters: ParametersDefinition = { parametersOf(messageId, scopeId) }
		val viewModel = scope?.get<ForwardViewModel>(null, parameters)
			?: getKoin().scopeRegistry.rootScope.get<ForwardViewModel>(null, parameters)
		// The listener is registered only once, when the lazy block first runs, and it destroys
		// the view model after the controller is destroyed.
		addLifecycleListener(object : Controller.LifecycleListener() {
			override fun postDestroy(controller: Controller) {
				viewModel.destroy()
			}
		})
		viewModel
	}

	override fun onViewCreated(view: View) {
		super.onViewCreated(view)
		// This first access to viewModel creates it and registers its destroy listener.
		bindActions(viewModel.actions)
	}

	/**
	 * An IndexAction scrolls the list (collected in ComposeContent); every other action is the
	 * base screen's (toast, open the chat, close).
	 */
	override fun handleAction(action: UiAction) {
		if (action !is IndexAction) {
			super.handleAction(action)
		}
	}

	@Composable
	override fun ComposeContent() {
    val keyboardController = LocalSoftwareKeyboardController.current

    val query by viewModel.query.collectAsState()
    val selected by viewModel.selectedItems.collectAsState(emptySet())
    val chats by viewModel.selection.itemsFlow.collectAsState(emptyList())
    val loadState by viewModel.selectionState.collectAsState(ListState.LOADING)
    val hasSelected by viewModel.senderMode.collectAsState()
    val listState = rememberLazyListState()
    // These are the positions of the visible items; the snapshotFlow below reports each change to
    // the selection.
    val listPositions by listState.visibleItemsPositions()
    val tasks by remember { viewModel.observeMembers() }.collectAsState(emptyList())
    // Holds the task tapped in the floating mentions, wrapped with the current user id. It is
    // handed to the bottom panel and cleared whenever the editor reports a mention query.
    var selectedTask by remember { mutableStateOf<MentionHolder?>(null) }

    LaunchedEffect(listState) {
        snapshotFlow { listPositions }.collect { positions ->
            viewModel.selection.onListPositionsChanged(positions)
        }
    }

    // This effect restarts when either key changes and jumps to the top only while a load is
    // running and the list is still empty.
    LaunchedEffect(loadState, chats) {
        if (loadState == ListState.LOADING && chats.isEmpty()) {
            listState.scrollToItem(0)
        }
    }

    // Unit key gives a single collector for as long as this stays in composition. Only
    // IndexAction is handled here.
    LaunchedEffect(Unit) {
        viewModel.actions.filterIsInstance<IndexAction>().collect { action ->
            listState.animateScrollToItem(action.index)
        }
    }

    // Because the key is tasks.size, showing is reset whenever the count changes. For example,
    // going from 0 to 3 tasks opens the list, and going from 3 to 0 closes it.
    var showing by remember(tasks.size) { mutableStateOf(tasks.isNotEmpty()) }
    // This is the vertical offset given to FloatingMentions; the editor's caret callback sets it.
    var hProcessor by remember { mutableStateOf(0) }

    LaunchedEffect(selected.isEmpty()) {
        // Only reset state when all items are cleared, not when one item is toggled
        if (selected.isEmpty()) {
            keyboardController?.hide()
            showing = false
            viewModel.handleMention(null)
        }
    }

    Box {
        // Tapping a task only records it in selectedTask. Tapping outside hides the list but
        // leaves the tasks untouched.
        FloatingMentions(
            tasks,
            showing,
            false,
            hProcessor,
            { task -> selectedTask = MentionHolder(task, userId) },
            onOutsideClick = { showing = false },
            modifier = Modifier.align(Alignment.BottomCenter),
        )

	Column {
                // Appbar
                SimpleAppbar(
                    title = stringResource(R.string.forward_title),
                    onNavigationClick = { router.handleBack() },
                    modifier = Modifier,
                )

                // Chips & Search bar
                ChipsRow(
                    items = selected,
                    labelRes = R.string.forward_search_hint,
                    query = query,
                    onQueryChange = { viewModel.query.value = it },
                    chip = { chat ->
                        val name by chat.nameFlow().collectAsState(chat.name())
                        AvatarChip(
                            text = name,
                            onClick = { viewModel.toggleItem(chat) },
                        )
                    },
                )

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    // The weight of 1f gives the list all the height left between the search row and the bottom
    // panel.
    Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            SelectableChatList(
                listState,
                loadState,
                chats,
                selected,
                { viewModel.toggleItem(it) },
                { viewModel.selection.retryLoading() },
            )
            // This is drawn in the same centered Box as the list and uses the same load state,
            // items and query. Its error callback triggers the same retry as the list's.
            SelectableChatStateIndicator(
                state = loadState,
                items = chats,
                query = query,
                onError = { viewModel.selection.retryLoading() },
            )
        }

    // The target state is only whether the selection is non-empty, so going from 2 to 3 selected
    // chats does not replay the fade.
    AnimatedContent(
                targetState = selected.isNotEmpty(),
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
            ) { targetState ->
                if (targetState) {
                    val context = LocalContext.current
                    ForwardBottomPanel(
                        viewModel.sender,
                        hasSelected,
                        selectedTask,
                        {
                            // Every markup change replaces messageRef with the new text and its
                            // mentions.
                            setOnMarkupChangedCallback { value, mention -> viewModel.messageRef.value = MarkupContent(value, mention) }
                            setOnMentionQueryCallback {
                                // Choosing a mention drops any selected task before the mention
                                // reaches the view model; no query any more hides the mentions.
                                selectedTask = null
                                if (it == null) showing = false
                                viewModel.handleMention(it)
                            }
                            // The receiver is the editor view, so this measures from the caret to
                            // the bottom, less the top padding. For example, height 200, caret
                            // offset 80 and top padding 16 give 104.
                            setOnCaretTopOffsetCallback { hProcessor = height - it - totalPaddingTop }
                        },
                        { showActionsMenu(context) },
                        { viewModel.forward() },
                    )
                }
                // This spacer is composed in both states, so the animated content keeps a
                // full-width child even when the panel is hidden.
                Spacer(Modifier.fillMaxWidth())
            }
            }
    }
    }

    /**
     * Builds a sheet with one action per SenderDisplay entry. Choosing an entry sets senderMode,
     * which the panel receives as hasSelected.
     */
    private fun showActionsMenu(context: Context) {
        val sheet = BottomSheetActions(context, {}, SheetSection.ACTIONS, false)
        sheet.title(R.string.forward_actions)
        for (displayMode in SenderDisplay.entries) {
            sheet.addActionWithSubtitle(
                displayMode.iconRes,
                displayMode.titleRes,
                displayMode.subtitleRes,
            ) {
                // Each lambda captures its own loop entry, so every action sets the mode it was
                // built for.
                viewModel.senderMode.value = displayMode
            }
        }
        if (!sheet.hasNoActions()) sheet.show()
    }

    companion object
}
