/*
 * Runs a chat as a Conductor screen: it takes one ChatViewModel and wires it to the toolbar, the
 * message input and its attachment bar, the mention popup, the message list and the long-press
 * action sheet. Data flows from the view model's flows into the bound views. User input goes back
 * as view model calls, navigation or UiActions passed to handleAction. The view model and the
 * ChatParameters read from it are the only state all the binders share. The view model is created
 * with the screen and destroyed in postDestroy, so nothing may touch it after the controller is
 * gone.
 */
package co.quateto.messenger

import actions2.ToastAction
import app.R
import actions2.UiAction
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.attachments.AttachView
import app.attachments.AttachmentAction
import app.belmero.AttachedAction
import app.belmero.BelmeRoAction
import app.belmero.LinkPreviewAction
import app.belmero.bindAttachedMessage
import app.belmero.bindAttaches
import app.belmero.bindLinkPreviews
import app.belmero.bindOnAttachAction
import app.belmero.bindOnAttachedAction
import app.belmero.bindOnLinkPreviewAction
import app.belmero.bindOnScheduledAction
import app.belmero.bindScheduledData
import app.chat.id.ChatId
import app.models.ChatPermissionsParcel
import app.select.key.SelectionKey
import app.chat.id.ScopedId
import app.chat.interaction.SwipeToReplyCallback
import app.chat.thread2.showChatThread
import app.chat.ui.ChatActionsHost
import app.chat.ui.chatActions
import app.deeplink.Deeplink
import app.extensions.android.confirmActionWithDialog
import app.extensions.android.getVibrator
import app.extensions.android.vibrateCompat
import app.listcontroller.VisiblePositionTracker
import app.message.task.EditMessageTask
import app.message.task.ReplyDraft
import app.message.task.isEditMessage
import app.message.task.isScheduledMessage
import app.messenger.component.createChatScope
import app.members.deeplink.DeeplinkTypeA
import app.navigation.BindableScreen
import app.navigation.NavigationActivity
import app.navigation.navigate
import app.navigation.rootRouter
import app.navigation.viewContext
import app.parcel.UserKeyParcel
import app.emoji.interaction.getOrCreatePopup
import app.message.task.ReplyMessage
import app.results.ScreenResults
import bindings.ViewBinder
import co.quateto.messenger.read.ReadUsersScreen
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.messenger.view.chat_toolbar.bindAvatarClick
import com.belbero.messenger.view.chat_toolbar.bindCallClick
import com.belbero.messenger.view.chat_toolbar.bindChatHiddenClick
import com.belbero.messenger.view.chat_toolbar.bindClick
import com.belbero.messenger.view.chat_toolbar.bindInfoClick
import com.belbero.messenger.view.chat_toolbar.bindParentMessageClick
import com.belbero.messenger.view.chat_toolbar.bindPinbarClick
import com.belbero.messenger.view.chat_toolbar.bindPinsActionClick
import com.belbero.messenger.view.chat_toolbar.bindSpanClick
import com.belbero.messenger.view.chat_toolbar.bindThreadMembersClick
import com.belbero.messenger.view.qualevo.InteractionBlockView
import com.belbero.messenger.view.qualevo.bindOnJoinClick
import com.belbero.messenger.view.qualevo.bindOnMutedSwitch
import com.belbero.messenger.view.mentions.FloatingMentionsView
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.chat.isPlainChat
import com.belbero.model.chat.isThreadChat
import com.belbero.model.message.Forwarding
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import app.messenger.component.MessageActions
import app.messenger.component.MessageComposer
import coroutines.launchTagged
import deeplink.Deeplink as ChatDeeplink
import app.chat.interaction.ChatViewModel
import app.chat.interaction.MessengerScreen
import deeplink.ChatScopeDeeplink
import deeplink.EditScheduledDeeplink
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import app.emoji.interaction.EmojiPopupInteractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import ui.view.showKeyboard
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import messageactions.copyLinkAction
import messageactions.copyTextAction
import messageactions.createTaskAction
import messageactions.createThreadAction
import messageactions.deleteAction
import messageactions.deleteScheduledAction
import messageactions.discussAction
import messageactions.editMessageAction
import messageactions.editScheduledAction
import messageactions.favoriteAction
import messageactions.forwardAction
import messageactions.openForwardSourceAction
import messageactions.openParentChatAction
import messageactions.pinAction
import messageactions.quickReactions
import messageactions.readsAndReactions
import messageactions.replyAction
import messageactions.reportAction
import messenger.repository.MessagesDataSource
import org.koin.core.parameter.parametersOf
import ui.bottomsheet.BottomSheetActions
import app.state.ViewState
import app.chat.tasks.FlaggedTask
import app.message.task.MessageTask
import app.chat.tasks.hasFlag
import kotlin.coroutines.resume
import app.chat.interaction.ToolbarChatCollector
import app.chat.interaction.ToolbarFolderChatCollector
import app.chat.interaction.ToolbarMembersCollector
import app.chat.interaction.ToolbarUserCollector
import app.chat.interaction.inputStateUpdater
import app.chat.interaction.DeleteScheduledCoroutine
import app.chat.interaction.SuggestionsCollector
import app.chat.interaction.ToolbarPendingLinkNavigator
import app.chat.interaction.ToolbarChatNavigator
import app.repository.MessageRepository
import com.belbero.model.chat.Chat
import com.belbero.repository.chat.ChatRepository
import app.chat.interaction.ToolbarThreadMembersUpdater
import app.chat.interaction.hintUpdater
import app.chat.interaction.replyInfoUpdater
import kotlinx.coroutines.flow.Flow
import app.chat.interaction.pickFilesHandler
import app.chat.interaction.FileAdder
import paste.FilePasteHandler
import app.chat.interaction.scheduleDraftPicker
import app.chat.ui.ChatActionsComponent
import app.extensions.android.findAppCompatActivity
import app.models.ScheduledMessage
import app.navigation.pushScreen
import app.phone.openUri
import attachment.AttachKeyList
import attachment.EntityWrapper
import androidx.core.content.ContextCompat
import chats.ChatRepository2
import com.belbero.model.folder.asFolderChat
import datetimepicker.createDateTimePicker
import mentions.insertMention
import org.koin.core.component.get
import scheduledactions.ScheduledDraftActionsDialog
import work.schedule.ScheduledWorkOptions
import app.chat.interaction.ChatScreen.NetworkStateCollector
import app.chat.interaction.ToolbarOnlineCollector
import app.chat.interaction.emitVisible
import bindings.launchOn
import com.belbero.ui.views.AnimatedCounterView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import datapoint.NetworkConnectivity
import kotlinx.coroutines.Dispatchers

/**
 * Экран чата.
 */
class ChatScreen(internal val deeplink: ChatDeeplink) : MessengerScreen(bundleOf("deeplink" to deeplink)), ChatActionsHost {

  /**
   * Restores the screen from the same "deeplink" key the primary constructor puts in its bundle.
   * On API 33 and up the typed getParcelable is used, below it the deprecated one. A bundle
   * without that key throws IllegalStateException, so no screen is ever built without a deeplink.
   */
  @Suppress("DEPRECATION")
  constructor(bundle: Bundle) : this(
    (if (Build.VERSION.SDK_INT >= 33) bundle.getParcelable("deeplink", ChatDeeplink::class.java) else bundle.getParcelable<ChatDeeplink>("deeplink"))
      ?: throw IllegalStateException("No parcelable in the bundle with key " + "deeplink")
  )

  /**
   * The chat scope is keyed by the deeplink's scopeUuid and may be null, which the view model
   * lookup below allows for.
   */
  private val scope = createChatScope(deeplink.scopeUuid)

  /**
   * The view model comes from the chat scope when one exists, otherwise from the global Koin
   * container, in both cases built with this deeplink. Its destroy() is tied to postDestroy, so it
   * lives exactly as long as the controller.
   */
  internal val viewModel: ChatViewModel = (scope?.get<ChatViewModel> { parametersOf(deeplink) }
    ?: getKoin().get<ChatViewModel> { parametersOf(deeplink) }).also { screenViewModel ->
    addLifecycleListener(object : Controller.LifecycleListener() {
      override fun postDestroy(controller: Controller) {
        screenViewModel.destroy()
      }
    })
  }

  /**
   * The chat parameters are read once; every isPlainChat/isThreadChat branch in this class relies
   * on this fixed value.
   */
  private val parameters = viewModel.chatParameters

  /**
   * reactionHandler doubles as the message loader (messageLoader below) and is the object that
   * performs jumpToMessage and updateMessage.
   */
  private val navigator = viewModel.reactionHandler

  /**
   * messageActions, composer and attachView are the same view model, only held under the
   * interfaces the host properties return.
   */
  private val messageActions: MessageActions = viewModel

  private val composer: MessageComposer = viewModel

  private val attachView: AttachView = viewModel

  private val toolbarState: StateFlow<ViewState> = viewModel.chatState

  override val actionsHandler: AttachView get() = attachView

  override val chatParameters: ChatParameters get() = parameters

  override fun onContextAvailable(
    context: Context,
  ) {
    // Runs the view model's pending UiActions through handleAction as soon as a context exists,
    // since some of them need one.
    handleActions(viewModel.getActions())
  }

  override val loadState: StateFlow<ViewState> get() = toolbarState

  override val messageLoader: MessagesDataSource get() = navigator

  override val reactionRepository: MessageActions get() = messageActions

  override val messageSender: MessageComposer get() = composer

  /**
   * Read from the view model on every access, not cached.
   */
  override val currentUserId: Long get() = viewModel.myUserId()

  /**
   * Serves as the swipe-to-reply predicate. It uses only the last cached permissions, so before
   * the first emission nothing can be swiped. The write permission must match the chat kind:
   * writeMessages true and writeThreadMessages false allows replies in a plain chat but not in a
   * thread. Only USER messages with a positive id and no deletedAt pass.
   */
  private fun canSelectMessage(item: FlaggedTask): Boolean {
    val permissions = viewModel.permissionsFlow().replayCache.lastOrNull()
    val message = item.task.message
    return permissions != null && ((permissions.writeMessages && chatParameters.isPlainChat()) || (permissions.writeThreadMessages && chatParameters.isThreadChat())) && message.kind == MessageKind.USER && message.id > 0 && message.deletedAt == null
  }

  private fun selectMessage(item: FlaggedTask) {
    viewModel.attachReplyMessage(item.task)
  }

  /**
   * Opens the chat-scoped screen, then suspends until a Long arrives under
   * "PINNED_MESSAGE_ID_TAG". It waits 250 ms more before jumping to that message in this chat.
   * Cancelling mainScope drops the wait.
   */
  private fun navigatePinned() {
    mainScope.launch {
      val chatId = chatParameters.chatId()
      navigate(ChatScopeDeeplink(chatId, deeplink.scopeUuid))
      val messageId = ScreenResults.awaitResult<Long>("PINNED_MESSAGE_ID_TAG")
      delay(250L)
      viewModel.reactionHandler.jumpToMessage(messageId)
    }
  }

  /**
   * Does nothing until a chat has been cached. A chat with an interlocutor opens that user's
   * profile. Of the others, only DISCUSSION chats open a scoped info screen, and every other
   * subtype returns silently. Navigation goes through the root router.
   */
  private fun openChatInfo() {
    val chat = viewModel.chatFlow().replayCache.lastOrNull() ?: return
    val interlocutorId = chat.interlocutorId
    val route: Deeplink = if (interlocutorId != null) {
      UserKeyParcel(interlocutorId)
    } else {
      if (chat.chatSubtype != SubTypeChat.DISCUSSION) return
      ScopedId(chat.id, deeplink.scopeUuid)
    }
    navigate(route, rootRouter)
  }

  /**
   * Without an active message limit it calls viewModel.observeNewMessages() directly. With the
   * limit it first asks in a dialog and calls it only on the positive button. The dialog has no
   * negative button, so it resolves only as true (positive) or false (cancel).
   */
  private fun sendMessageWithCompanyLimitCheck(context: Context) {
    if (!viewModel.isMessagesLimitActive()) {
      viewModel.observeNewMessages()
      return
    }
    immediateScope.launch {
      val sent = suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(context)
          .setTitle(R.string.company_limit_title)
          .setMessage(R.string.company_limit_message)
          .setPositiveButton(R.string.company_limit_send) { _, _ ->
            continuation.resume(true)
          }
          .setOnCancelListener {
            // Back or an outside tap cancels the dialog, which resolves the suspension as "not
            // sent".
            continuation.resume(false)
          }
          .show()

        // If the coroutine is cancelled while the dialog is up, the dialog is closed so it cannot
        // resume a dead continuation later.
        continuation.invokeOnCancellation {
          dialog.cancel()
        }
      }

      if (sent) {
        viewModel.observeNewMessages()
      }
    }
  }

  /**
   * Only plain chats get this sheet, and only while a view context exists. The sheet is built
   * after the first chat, counter and permissions values arrive. The notes and tasks entries pass
   * the current inputReadyState value to the destinations they open.
   */
  private fun showChatActions(): Job {
    return immediateScope.launchTagged("chatActions", replace = false) {
      if (!viewModel.chatParameters.isPlainChat()) return@launchTagged
      val context = viewContext ?: return@launchTagged
      val chat = viewModel.chatFlow().first()
      val counter = viewModel.counterFlow().first()
      val permissions = viewModel.permissionsFlow().first()
      chatActions(context, immediateScope, chat.asFolderChat(), counter, permissions) {
        switchMute { viewModel.notificationSettings() }
        search { navigate(ChatId(it)) }
        notes { navigate(SelectionKey(it, inputReadyState().first())) }
        tasks { navigate(ChatPermissionsParcel(it, inputReadyState().first())) }
        // Which entry shows depends on chat.hidden, but both entries hand
        // viewModel.updateChat(chat) to handleAction.
        if (chat.hidden) {
          showChat { handleAction(viewModel.updateChat(chat)) }
        } else {
          hideChat { handleAction(viewModel.updateChat(chat)) }
        }
        leave { handleAction(viewModel.loadInfo()) }
      }
    }
  }

  /**
   * updateChat runs only when the user confirms the dialog; dismissing it does nothing.
   */
  private fun showChatHiddenDialog(): Job {
    return mainScope.launchTagged("showChatHiddenDialog", replace = false) {
      val chat = viewModel.chatFlow().first()
      val context = viewContext ?: return@launchTagged
      if (confirmActionWithDialog(context, R.string.chat_hidden_title, R.string.chat_hidden_message, R.string.chat_hidden_action)) {
        handleAction(viewModel.updateChat(chat))
      }
    }
  }

  /**
   * Each of the three choices launches on immediateScope. Reschedule uses the context captured
   * here, so it needs the view that existed when the dialog opened.
   */
  private fun showScheduledDraftActions(task: ReplyDraft) {
    val context = viewContext ?: return
    val dialog = ScheduledDraftActionsDialog(context)
    dialog.setTitle(R.string.scheduled_message_title)
    dialog.onSendNow {
      immediateScope.launch {
        viewModel.sendNow()
      }
    }
    dialog.onReschedule {
      immediateScope.launch {
        rescheduleDraft(context, task)
      }
    }
    dialog.onDelete {
      immediateScope.launch {
        DeleteScheduledCoroutine(viewModel)(this)
      }
    }
    dialog.show()
  }

  /**
   * Only thread chats get this sheet. For on-demand threads, chat and counter are passed as null
   * without waiting on their flows. The sheet itself waits for the first non-null thread message.
   * The repositories for read/unread are fetched from Koin only when tapped.
   */
  private fun showThreadActions(): Job {
    return immediateScope.launchTagged("threadActions", replace = false) {
      if (!chatParameters.isThreadChat()) return@launchTagged
      val context = viewContext ?: return@launchTagged
      val chat = if (chatParameters.isOnDemandThreadChat()) null else viewModel.chatFlow().first()
      val counter = if (chatParameters.isOnDemandThreadChat()) null else viewModel.counterFlow().first()
      val message = viewModel.observeMessage().filterNotNull().first()
      showChatThread(context, chat, counter, message, currentUserId) {
        // Chat.LAST_READ_VERY_FIRST is used as the jump target for "show all replies".
        showAllReplies { navigator.jumpToMessage(Chat.LAST_READ_VERY_FIRST) }
        markAsRead { immediateScope.launch { get<ChatRepository>().readChat(chatParameters.chatId()) } }
        markAsUnread { immediateScope.launch { get<MessageRepository>().markUnread(chatParameters.chatId()) } }
        updateMuteState { isMuted -> viewModel.muteNotifications(isMuted) }
      }
    }
  }

  /**
   * unpinLatest runs only after confirmation. Used by the pin bar when exactly one message is
   * pinned.
   */
  private fun showUnpinLatestDialog() {
    immediateScope.launch {
      val context = viewContext ?: return@launch
      if (confirmActionWithDialog(context, R.string.unpin_latest_title, R.string.unpin_latest_text, R.string.unpin_latest_action)) {
        viewModel.unpinLatest()
      }
    }
  }

  /**
   * Suspends until the positive button, the negative button or a cancel. Only the positive button
   * leads on: then the action from viewModel.copyMessage(message) goes to handleAction. Cancelling
   * the coroutine closes the dialog.
   */
  internal suspend fun confirmDelete(context: Context, message: Message) {
    val confirmed = suspendCancellableCoroutine { continuation ->
      val dialog = MaterialAlertDialogBuilder(context)
        .setTitle(R.string.delete_message_title)
        .setMessage(R.string.delete_message_text)
        .setPositiveButton(R.string.delete_message_confirm) { _, _ ->
          continuation.resume(true)
        }
        .setNegativeButton(R.string.delete_message_cancel) { _, _ ->
          continuation.resume(false)
        }
        .setOnCancelListener {
          continuation.resume(false)
        }
        .show()

      continuation.invokeOnCancellation {
        dialog.cancel()
      }
    }
    if (confirmed) {
      handleAction(viewModel.copyMessage(message))
    }
  }

  /**
   * A null threadMessageId counts as -1. A positive thread id opens the thread at the forwarded
   * message; otherwise a positive chatId opens the plain chat there. Example: threadMessageId
   * null, chatId 42 gives PlainChatDeeplink(42, messageId). If neither is positive, nothing opens.
   */
  private fun openForwardSource(forwarding: Forwarding) {
    if ((forwarding.threadMessageId ?: -1L) > 0) {
      val chatId = forwarding.chatId
      val threadMessageId = forwarding.threadMessageId ?: -1L
      val messageId = forwarding.messageId
      navigate(ThreadChatDeeplink(threadMessageId = threadMessageId, chatId = chatId, initialMessageId = messageId))
    } else if (forwarding.chatId > 0) {
      navigate(PlainChatDeeplink(forwarding.chatId, forwarding.messageId))
    }
  }

  /**
   * Without createTasks permission the task is opened with chatId -1 instead of the message's
   * chat. A null message text becomes an empty string.
   */
  private fun createTask(permissions: ChatPermissions, task: MessageTask) {
    val chatId = if (permissions.createTasks) task.message.chatId else -1L
    navigate(ScheduledMessage(chatId = chatId, content = task.message.text ?: ""))
  }

  fun openDraft(draftId: Long): Job = viewModel.editScheduled(draftId)

  /** True while the message input is shown: the user is a member or an editor of the chat. */
  internal fun inputReadyState(): Flow<Boolean> = loadState.map { it is ViewState.MemberOrEditor }

  /** Asks for the new send time of the scheduled draft [task] and moves it there. */
  private suspend fun rescheduleDraft(context: Context, task: ReplyDraft) {
    // The picker starts at the draft's current nextSendAt only when the draft has data; otherwise
    // it gets null.
    val picker = createDateTimePicker(context, task.takeIf { it.hasData() }?.currentValue?.nextSendAt)
    picker.open()
    val dateTime = picker.awaitDateTime()
    // A null result (nothing picked) skips the change. join() makes close() wait until the new
    // date is stored. The picker is closed on both paths.
    if (dateTime != null) {
      picker.hide()
      viewModel.changeScheduleDate(dateTime).join()
    }
    picker.close()
  }

  /**
   * The casts hold because each follows the matching kind check. Parameters that are neither plain
   * nor thread fall back to the deeplink's own matching.
   */
  fun matchesEditScheduled(editScheduledDeeplink: EditScheduledDeeplink): Boolean {
    if (chatParameters.isPlainChat()) {
      return (chatParameters as ChatParameters.PlainChat).hasChat(editScheduledDeeplink.chatId)
    }
    if (chatParameters.isThreadChat()) {
      return (chatParameters as ChatParameters.ThreadChat).hasThreadMessageId(editScheduledDeeplink.threadMessageId)
    }
    return editScheduledDeeplink.matches(deeplink)
  }

  override fun onActivityResumed(activity: Activity) {}

  /**
   * The mute switch suspends its handler until the mute job completes.
   */
  override fun bindInteractionBlock(binder: ViewBinder<InteractionBlockView>) {
    binder.bindOnMutedSwitch { isMuted ->
      viewModel.muteNotifications(isMuted).join()
    }

    // The join button is wired to viewModel.leaveChat().
    binder.bindOnJoinClick {
      viewModel.leaveChat()
    }

    val richMessageInput = binder.view.richMessageInput
    // The input shows three view model flows: the draft (reply info), the hint, and the non-null
    // draft state.
    binder.childBinder(richMessageInput) { input ->
      val view = input.view
      val context = view.context
      input.bind(viewModel.draftFlow) { replyInfoUpdater(this@ChatScreen, input, it) }
      input.bind(viewModel.messageHint(context)) { hintUpdater(input, it) }
      input.bind(viewModel.draftState.filterNotNull()) { inputStateUpdater(input, it) }

      // The send listener only stores text and markup in the draft. Sending itself goes through
      // the click listener and the limit check below.
      view.setSendListener { text, markup ->
        viewModel.updateDraft(text, markup)
      }

      view.setSendClickListener {
        sendMessageWithCompanyLimitCheck(view.context)
      }

      // Returning false leaves the long press unconsumed when the draft edits a message or is
      // already scheduled. Otherwise it vibrates 50 ms, opens the schedule picker for the attached
      // message and consumes the press.
      view.setSendLongClickListener {
        val attachedMessage = viewModel.draftState.value?.attachedMessage
        if (attachedMessage.isEditMessage()) return@setSendLongClickListener false
        if (attachedMessage.isScheduledMessage()) return@setSendLongClickListener false
        viewContext?.getVibrator()?.vibrateCompat(50L, 2)
        immediateScope.launch {
          scheduleDraftPicker(this@ChatScreen, attachedMessage)
        }
        true
      }

      view.setAttachClickListener {
        immediateScope.launch {
          pickFilesHandler(this@ChatScreen)
        }
      }

      // Pasted or dropped content of the handler's MIME types is turned into draft attachments
      // through FileAdder on the view model.
      ViewCompat.setOnReceiveContentListener(view.editText, FilePasteHandler.mimeTypes(), FilePasteHandler(FileAdder(viewModel)))

      if (deeplink.focusInput) {
        immediateScope.launch {
          // Posted: the focus is taken once the composer is in the window (asked while it is built, it was lost).
          view.editText.post { view.editText.showKeyboard() }
        }
      }
    }

    // The bar above the input shows the draft's attachments, attached message, link previews and
    // scheduled state. The unfiltered draftState maps a null draft to a null attached message.
    val belmeRo = binder.view.belmeRo
    binder.childBinder(belmeRo) { bar ->
      bar.bindAttaches(viewModel.draftState.filterNotNull().map { it.attaches })
      val draftState = messageSender.draftState
      bar.bindAttachedMessage(draftState.map { it?.attachedMessage })
      bar.bindLinkPreviews(messageSender.attachments.filterNotNull())
      bar.bindScheduledData(viewModel.scheduledState)

      bar.bindOnScheduledAction {
        when (it) {
          is BelmeRoAction.EditScheduled -> viewModel.editScheduled(it.draftId)
          is BelmeRoAction.NavigateToAll -> navigate(ScheduledWorkOptions(true))
        }
      }

      // A trailing tap enqueues the key as a task, and a draft tap opens the scheduled-draft
      // dialog. A plain tap jumps to the replied or edited message, or opens the scheduled list
      // for a draft. Any other key is ignored.
      bar.bindOnAttachedAction {
        when (it) {
          is AttachedAction.TrailingClick -> messageSender.enqueueTask(it.key)
          is AttachedAction.DraftClick -> showScheduledDraftActions(it.draft)
          is AttachedAction.Click -> when (val attached = it.key) {
            is ReplyMessage -> messageLoader.jumpToMessage(attached.id)
            is EditMessageTask -> messageLoader.jumpToMessage(attached.message.id)
            is ReplyDraft -> navigate(ScheduledWorkOptions(true))
            else -> {}
          }
        }
      }

      // Opening a ready attachment shows a viewer over all current draft attachment keys, starting
      // at the tapped one; an empty draft gives an empty list. Every other attach action,
      // including opening one not ready yet, goes to the view model.
      bar.bindOnAttachAction {
        if (it is AttachmentAction.Open && it.attachTask.isReady) {
          val router = rootRouter
          val key = it.attachTask.key
          navigate(EntityWrapper(AttachKeyList(messageSender.draftState.value?.attaches.orEmpty().map { a -> a.key }, key)), router)
        } else {
          actionsHandler.dispatchAction(it)
        }
      }

      bar.bindOnLinkPreviewAction { action ->
        when (action) {
          is LinkPreviewAction.Open -> {
            // The preview's URL is parsed and handed to openUri. Remove strips that link entry
            // from the input's text.
            val uri = Uri.parse(action.task.entry.attributes.url)
            val context = bar.view.context
            openUri(uri, context)
          }
          is LinkPreviewAction.Remove -> binder.view.richMessageInput.editText.removeLink(action.task.entry)
        }
      }
    }
  }

  override fun bindMessageList(resources: BindableScreen.ControllerBinder, rootView: View) {
    // The button is visible while the list can scroll to the bottom, and jumpToBottom is launched
    // on the main dispatcher for it.
    resources.bind<FloatingActionButton>(R.id.new_messages_button) {
      bind(viewModel.headerState.canScrollToBottom) { emitVisible(this, it) }
      launchOn(Dispatchers.Main) { messageLoader.jumpToBottom() }
    }
    resources.bind<AnimatedCounterView>(R.id.new_messages_counter) {
      bind(viewModel.headerState.unreadCount) { view.setCounterValue(it) }
    }

    val view = rootView.findViewById<RecyclerView>(R.id.recycler)
    val drawable = ContextCompat.getDrawable(rootView.context, R.drawable.ic_reply)
    // Swipe-to-reply shows the reply drawable and uses canSelectMessage as the guard and
    // selectMessage as the action.
    val swipeCallback = SwipeToReplyCallback(drawable, { canSelectMessage(it) }, { selectMessage(it) })
    ItemTouchHelper(swipeCallback).attachToRecyclerView(view)
  }

  override fun bindMentions(interaction: ViewBinder<InteractionBlockView>, mentions: ViewBinder<FloatingMentionsView>) {
    val richMessageInput: RichMessageInput = interaction.view.richMessageInput

    // Suggestions come from the chat members, and each text change hands its query to the view
    // model to filter them.
    mentions.bind(viewModel.observeMembers(), SuggestionsCollector(mentions))

    mentions.view.isInThreadChat = chatParameters.isThreadChat()

    mentions.view.onMentionClick = { mention ->
      richMessageInput.insertMention(mention, currentUserId)
    }

    richMessageInput.setTextChangeListener { query ->
      viewModel.handleMention(query)
    }

    // The popup is moved up by input height minus caret offset minus top padding. Example: height
    // 120, offset 40, padding 8 gives 72.
    richMessageInput.setCaretTopOffsetListener { offset ->
      val totalPaddingTop = richMessageInput.editText.totalPaddingTop
      mentions.view.verticalTranslation = richMessageInput.height - offset - totalPaddingTop
    }
  }

  override fun bindToolbar(binder: ViewBinder<ChatToolbarView>) {
    // The thread mode is fixed from the parameters. The pin bar starts hidden until
    // viewModel.state supplies pinned data.
    binder.view.setThread(chatParameters.isThreadChat())

    binder.view.setPinned(false)

    binder.asyncProperty(ToolbarThreadMembersUpdater(binder, this))

    binder.bind(viewModel.chatFlow(), ToolbarChatCollector(binder))

    binder.bind(viewModel.folderFlow(), ToolbarFolderChatCollector(binder))

    binder.bind(viewModel.user, ToolbarUserCollector(binder))

    binder.bind(viewModel.onlineFlow, ToolbarOnlineCollector(binder))

    binder.bind(viewModel.observeUser(), ToolbarMembersCollector(binder))

    binder.bind(viewModel.videoRoomFlow()) { binder.view.setVideoRoom(it) }

    binder.bind(viewModel.membersFlow()) { binder.view.setTypers(it) }

    binder.bind(viewModel.state) { binder.view.setPinnedData(it) }

    // Connection state comes straight from the NetworkConnectivity service, not from the view
    // model.
    binder.bind(get<NetworkConnectivity>().connectionState(), NetworkStateCollector(binder)::invoke)

    binder.bindClick { openChatInfo() }

    binder.bindChatHiddenClick { showChatHiddenDialog() }

    // A span tap and a span request each turn into a UiAction only while a view context exists.
    binder.bindSpanClick(
      { s, t -> viewContext?.let { handleAction(createSpanAction(it, s, t)) } },
      { s, t -> viewContext?.let { handleAction(createSpanRequest(it, s, t)) } },
    )

    // The current pin state is awaited; null does nothing. With exactly one pinned message the bar
    // offers to unpin it, with more it opens the pinned list.
    binder.bindPinbarClick {
      immediateScope.launch {
        val pinned = viewModel.state.first() ?: return@launch
        if (pinned.pinnedCount == 1) {
          showUnpinLatestDialog()
        } else {
          navigatePinned()
        }
      }
    }

    binder.bindPinsActionClick { navigatePinned() }

    // Chats that are neither thread nor plain show no sheet on the info click.
    binder.bindInfoClick {
      if (chatParameters.isThreadChat()) {
        showThreadActions()
      } else if (chatParameters.isPlainChat()) {
        showChatActions()
      }
    }

    binder.bindAvatarClick {
      mainScope.launchTagged("openChatAvatar", replace = false) {
        ToolbarChatNavigator(this@ChatScreen)(this)
      }
    }

    binder.bindCallClick {
      val context = viewContext ?: return@bindCallClick
      joinVideoCall(context)
    }

    binder.bindParentMessageClick {
      mainScope.launchTagged("openParentChat", replace = false) {
        ToolbarPendingLinkNavigator(this@ChatScreen)(this)
      }
    }

    binder.bindThreadMembersClick {
      mainScope.launchTagged("openThreadMembers", replace = false) {
        navigate(DeeplinkTypeA(chatParameters.chatId()))
      }
    }
  }

  /**
   * For each visible position, while the screen is attached and the list shown, a FlaggedTask
   * item's message id goes to maybeRead. Other items and adapters that are not FastAdapter are
   * skipped.
   */
  override fun bindVisibleItems(listener: VisiblePositionTracker) {
    listener.addListener { recycler, position, _, _, _ ->
      if (isAttached && recycler.visibility == View.VISIBLE) {
        val item = (recycler.adapter as? FastAdapter<*>)?.getItem(position)
        if (item is FlaggedTask) {
          viewModel.headerState.maybeRead(item.task.message.id)
        }
      }
    }
  }

  /**
   * An archived chat can be joined only while a call is in progress. The video room is read from
   * the replay cache, so before its first emission it counts as absent and the toast shows.
   * Otherwise the shared join flow is called with this chat's id and navigates to the call it
   * yields.
   */
  override fun joinVideoCall(context: Context) {
    mainScope.launchTagged("joinCall", replace = false) {
      val chat = viewModel.chatFlow().first()
      val videoRoom = viewModel.videoRoomFlow().replayCache.lastOrNull()
      if (chat.archived && (videoRoom == null || !videoRoom.isInProgress)) {
        handleAction(ToastAction(R.string.call_unavailable_in_archived_chat))
        return@launchTagged
      }
      val callScope = mainScope
      val chatId = chatParameters.chatId()
      val callService = get<ChatRepository2>()
      ChatActionsComponent.joinVideoCall(this@ChatScreen, context, callScope, chatId, callService) { call ->
        navigate(call)
      }
    }
  }

  override suspend fun messageActions(task: MessageTask, flags: Int): BottomSheetActions.() -> Unit {
    // Messages flagged 2 or 16 only get the reduced action set.
    if (flags.hasFlag(2) || flags.hasFlag(16)) {
      return {
        addSection {
          val text = task.message.text
          if (text != null && !text.isBlank()) {
            copyTextAction { viewModel.markRead(task.message) }
          }
          // Edit-scheduled shows for both flags; delete-scheduled shows only for flag 16.
          if (flags.hasFlag(2) || flags.hasFlag(16)) {
            editScheduledAction { viewModel.attachEditMessage(task) }
          }
          if (flags.hasFlag(16)) {
            deleteScheduledAction { viewModel.cancelScheduledMessage(task.uuid) }
          }
        }
      }
    }

    // The thread root is the message whose id equals the thread's threadMessageId.
    val isThreadRoot = chatParameters.isThreadChat() &&
      (chatParameters as ChatParameters.ThreadChat).threadMessageId() == task.message.id
    // Outside a thread, -1 stands in as the thread id passed to discuss.
    val threadMessageId = if (chatParameters.isThreadChat()) {
      (chatParameters as ChatParameters.ThreadChat).threadMessageId()
    } else {
      -1L
    }
    // The thread root uses observePermissions, every other message permissionsFlow. Both are
    // awaited here because the returned builder cannot suspend.
    val permissions = if (isThreadRoot) viewModel.observePermissions().filterNotNull().first() else viewModel.permissionsFlow().first()
    val canWrite = (permissions.writeMessages && chatParameters.isPlainChat()) || (permissions.writeThreadMessages && chatParameters.isThreadChat())
    // Reactions and readers are fetched up front for the same reason. Readers also receive whether
    // the message is the user's own.
    val reactions = viewModel.getAvailableEmojis()
    val readers = viewModel.getReaders(task.message, task.message.userId == currentUserId)

    return {
      // The reaction row needs setReactions. The context's activity is cast to NavigationActivity,
      // so another activity type would throw here.
      if (permissions.setReactions) {
        val activity = context.findAppCompatActivity() as NavigationActivity
        val popup = EmojiPopupInteractor.wrapWithDialog(activity.getOrCreatePopup(), this)
        quickReactions(
          reactions,
          { emoji ->
            // A reaction the user has already set is taken back, as its chip's tap does.
            if (task.message.reactions.none { it.userId == currentUserId && it.name == emoji.name }) viewModel.addReactionWithAction(task.message.id, emoji)
            else viewModel.removeReaction(task.message.id, emoji)
          },
          { immediateScope.launch { viewModel.addReactionWithAction(task.message.id, selectReactionInPicker()) } },
          popup,
        )
      }
      // The reads-and-reactions row opens the list of readers on the root router.
      readsAndReactions(task.message, currentUserId, readers, {
        rootRouter.pushScreen(ReadUsersScreen(task.message.id))
      })

      addSection {
        // Thread creation is offered only in non-thread chats with createThreads, and never for
        // the root. Open-parent is offered only for the root.
        if (!chatParameters.isThreadChat() && permissions.createThreads && !isThreadRoot) {
          createThreadAction {
            immediateScope.launch { navigate(viewModel.threadChatDeeplink(task)) }
          }
        }
        if (isThreadRoot) {
          openParentChatAction {
            mainScope.launchTagged("openParentChat", replace = false) {
              viewModel.parentChatDeeplink()?.let { navigate(it) }
            }
          }
        }
        // Reply needs write permission for this chat kind and is never offered on the root.
        if (canWrite && !isThreadRoot) {
          replyAction(chatParameters.isThreadChat()) { viewModel.attachReplyMessage(task) }
        }
        val forwarding = task.message.forwarding
        if (forwarding != null) {
          openForwardSourceAction { openForwardSource(forwarding) }
        }
      }

      addSection {
        // A non-root message in a thread discusses with kind THREAD and the thread id. Every other
        // case uses DISCUSSION and the message's chat id.
        if (!isThreadRoot && chatParameters.isThreadChat()) {
          discussAction { viewModel.navigateToSource(task.message, SubTypeChat.THREAD, threadMessageId) }
        } else {
          discussAction { viewModel.navigateToSource(task.message, SubTypeChat.DISCUSSION, task.message.chatId) }
        }
        copyTextAction { viewModel.markRead(task.message) }
        copyLinkAction { viewModel.navigateToSource(task.message, SubTypeChat.DISCUSSION, task.message.chatId) }
      }

      addSection {
        // Edit is offered only for the user's own, non-forwarded, non-root messages in a writable
        // chat.
        if (canWrite && task.message.userId == viewModel.myUserId() && task.message.forwarding == null && !isThreadRoot) {
          editMessageAction { viewModel.attachEditMessage(task) }
        }
        if (!isThreadRoot) {
          forwardAction { handleAction(viewModel.openMessage(task.message)) }
        }
        // The shown message is then fetched again as a changed one is, so it (and its sheet) has the new mark.
        favoriteAction(task.message) { immediateScope.launch { handleAction(viewModel.editMessage(task.message)); navigator.updateMessage(task.message.id) } }
        // Pinning needs pinMessages and is not offered on the root.
        if (permissions.pinMessages && !isThreadRoot) {
          pinAction(task.message) { immediateScope.launch { handleAction(viewModel.replyTo(task.message)) } }
        }
      }

      // The sheet is captured so the delete handler, nested in addSection, can give the sheet's
      // context to confirmDelete.
      val sheet = this
      addSection {
        createTaskAction { createTask(permissions, task) }
        // Delete shows only when the view model allows removal under these permissions, and it
        // runs only after confirmDelete's dialog.
        if (viewModel.canRemoveMessage(task.message, permissions)) {
          deleteAction {
            mainScope.launch { confirmDelete(sheet.context, task.message) }
          }
        }
        // The report entry only shows a toast.
        reportAction { handleAction(ToastAction(R.string.report_sent)) }
      }
    }
  }

  /**
   * The inherited handleAction is made public so code outside the class hierarchy can route
   * UiActions through this screen.
   */
  public override fun handleAction(action: UiAction) = super.handleAction(action)
}
