package co.quateto.messenger

import Di.e0_2
import actions2.ToastAction
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import attach.AttachEvent
import app.attachments.AttachView
import belmero.BelmeRoItemAction
import belmero.DraftBarAction
import belmero.LinkAction
import belmero.bindAttachedItems
import belmero.bindAttachedMessage
import belmero.bindAttachments
import belmero.bindUploads
import belmero.onAttachEvent
import belmero.onDraftAction
import belmero.onItemAction
import belmero.onLinkAction
import bindings.ViewBinder
import binding.launchOn
import calls.CallService
import chatactions.ChatActionsHost
import co.quateto.messenger.read.ReadUsersScreen
import co.quateto.navigation.BindingController
import co.quateto.navigation.QuatetoActivity
import co.quateto.navigation.push
import co.quateto.navigation.viewContext
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.view.attach_bar.BelmeRoView
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.messenger.view.chat_toolbar.onAvatarClick
import com.belbero.messenger.view.chat_toolbar.onCallClick
import com.belbero.messenger.view.chat_toolbar.onHiddenClick
import com.belbero.messenger.view.chat_toolbar.onMenuClick
import com.belbero.messenger.view.chat_toolbar.onParentChatClick
import com.belbero.messenger.view.chat_toolbar.onPinnedClick
import com.belbero.messenger.view.chat_toolbar.onPinnedCloseClick
import com.belbero.messenger.view.chat_toolbar.onSearchClick
import com.belbero.messenger.view.chat_toolbar.onSpanClick
import com.belbero.messenger.view.chat_toolbar.onThreadMembersClick
import com.belbero.messenger.view.chat_toolbar.onTitleClick
import com.belbero.messenger.view.qualevo.InteractionBlockView
import com.belbero.messenger.view.qualevo.onJoinClick
import com.belbero.messenger.view.qualevo.onThreadFollowChanged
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
import composer.getScopeOrNull
import coroutines.currentValue
import coroutines.launchOnce
import deeplink.Deeplink as ChatDeeplink
import app.chat.interaction.ChatViewModel
import app.chat.interaction.MessengerScreen
import deeplink.EditScheduledDeeplink
import deeplink.PinnedMessagesDeeplink
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import destination.Destination
import destination.callIntent
import discussion.DiscussionInfoDeeplink
import app.emoji.interaction.EmojiPopupInteractor
import emoji.emojiPopupHelper
import extensions.confirmActionWithDialog
import extensions.findAppCompatActivity
import extensions.vibrateCompat
import extensions.vibratorOrNull
import items.EditedMessage
import app.message.task.ReplyMessage
import items.ScheduledDraft
import items.isEditMessage
import items.isScheduledMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import mentions.insertMention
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
import messagelist.MessageLoader
import network.NetworkState
import newtask.CreateTaskDeeplink
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import paste.FilePasteHandler
import pinned.PinnedMessageResult
import profile.UserProfileDeeplink
import results.awaitResult
import scheduled.ScheduledMessagesDeeplink
import scheduledactions.ScheduledDraftActionsDialog
import scheduledactions.onDelete
import scheduledactions.onReschedule
import scheduledactions.onSendNow
import scroll.VisibleItemsListener
import ui.bottomsheet.actions.ActionSheetBuilder
import app.state.ViewState
import app.chat.tasks.FlaggedTask
import app.message.task.MessageTask
import app.chat.tasks.hasFlag
import threadactions.showThreadActionsSheet
import uikit.R as UikitR
import utils.firstNotNull
import utils.isAtLeastTiramisu
import utils.isValidId
import utils.openInBrowser
import utils.toTintedDrawable
import viewer.mediaViewerDeeplink
import kotlin.coroutines.resume

/**
 * Экран чата.
 */
class ChatScreen(private val deeplink: ChatDeeplink) : MessengerScreen(bundleOf("deeplink" to deeplink)), ChatActionsHost {

  /**
   * Restore path: the "deeplink" key must match the one written by the primary constructor. A
   * bundle without it throws instead of building an empty screen.
   */
  @Suppress("DEPRECATION")
  constructor(bundle: Bundle) : this(
    (if (isAtLeastTiramisu()) bundle.getParcelable("deeplink", ChatDeeplink::class.java) else bundle.getParcelable<ChatDeeplink>("deeplink"))
      ?: throw IllegalStateException("No parcelable in the bundle with key " + "deeplink")
  )

  private val scope = getScopeOrNull(deeplink.scopeUuid)

  /**
   * The view model comes from the deeplink's scope when one exists, and otherwise from the root
   * Koin container. Either way it gets this deeplink as its parameter.
   */
  private val viewModel: ChatViewModel = (scope?.get<ChatViewModel> { parametersOf(deeplink) }
    ?: getKoin().get<ChatViewModel> { parametersOf(deeplink) }).also { screenViewModel ->
    addLifecycleListener(object : Controller.LifecycleListener() {
      // Clearing waits for postDestroy, so view bindings are torn down before the view model is
      // cleared.
      override fun postDestroy(controller: Controller) {
        screenViewModel.clear()
      }
    })
  }

  private val parameters = viewModel.chatParameters

  private val navigator = viewModel.reactionHandler

  private val messageActions: MessageActions = viewModel

  private val composer: MessageComposer = viewModel

  private val attachView: AttachView = viewModel

  private val toolbarState: StateFlow<ViewState> = viewModel.chatState

  override val actionsHandler: AttachView get() = attachView

  override val chatParameters: ChatParameters get() = parameters

  override fun n0(
    context: Context,
  ) {
    collectActions(viewModel.events)
  }

  override val loadState: StateFlow<ViewState> get() = toolbarState

  override val messageLoader: MessageLoader get() = navigator

  override val reactionRepository: MessageActions get() = messageActions

  override val messageSender: MessageComposer get() = composer

  override val currentUserId: Long get() = viewModel.myUserId()

  /**
   * Swipe-to-reply is allowed only once permissions have loaded (null gives false). A plain chat
   * needs writeMessages and a thread chat needs writeThreadMessages. The message must be a USER
   * message with a positive id that has not been deleted.
   */
  private fun canSelectMessage(item: FlaggedTask): Boolean {
    val permissions = viewModel.permissionsFlow().currentValue
    val message = item.task.message
    return permissions != null && ((permissions.writeMessages && chatParameters.isPlainChat) || (permissions.writeThreadMessages && chatParameters.isThreadChat)) && message.kind == MessageKind.USER && message.id > 0 && message.deletedAt == null
  }

  private fun selectMessage(item: FlaggedTask) {
    viewModel.attachReplyMessage(item.task)
  }

  private fun navigatePinned() {
    mainScope.launch {
      val chatId = chatParameters.chatId()
      navigate(PinnedMessagesDeeplink(chatId, deeplink.scopeUuid))
      val messageId = awaitResult(PinnedMessageResult)
      // The scroll runs 250 ms after a pinned message is picked, not as soon as the result
      // arrives.
      delay(250L)
      viewModel.reactionHandler.scrollToMessage(messageId)
    }
  }

  private fun openChatInfo() {
    val chat = viewModel.chatFlow.currentValue ?: return
    val interlocutorId = chat.interlocutorId
    // A chat with an interlocutor opens that user's profile. Otherwise only discussions open an
    // info screen, and every other subtype does nothing. A chat that has not loaded yet also does
    // nothing.
    val route: Destination = if (interlocutorId != null) {
      UserProfileDeeplink(interlocutorId)
    } else {
      if (chat.chatSubtype != SubTypeChat.DISCUSSION) return
      DiscussionInfoDeeplink(chat.id, deeplink.scopeUuid)
    }
    navigate(route, rootRouter)
  }

  private fun sendMessageWithCompanyLimitCheck(context: Context) {
    if (!viewModel.isMessagesLimitActive()) {
      viewModel.observeNewMessages()
      return
    }
    immediateScope.launch {
      // With an active limit the message goes out only after the user confirms. Back or a tap
      // outside cancels the dialog and resumes with false, so nothing is sent. The positive button
      // dismisses without cancelling, so the continuation is resumed once.
      val sent = suspendCancellableCoroutine { continuation ->
        val dialog = MaterialAlertDialogBuilder(context)
          .setTitle(R.string.company_limit_title)
          .setMessage(R.string.company_limit_message)
          .setPositiveButton(R.string.company_limit_send) { _, _ ->
            continuation.resume(true)
          }
          .setOnCancelListener {
            continuation.resume(false)
          }
          .show()

        // If the coroutine is cancelled, the dialog is cancelled too. Its cancel listener then
        // resumes an already cancelled continuation, and that resume is ignored.
        continuation.invokeOnCancellation {
          dialog.cancel()
        }
      }

      if (sent) {
        viewModel.observeNewMessages()
      }
    }
  }

  private fun showChatActions(): Job {
    return immediateScope.launchOnce("chatActions") {
      // The chat actions sheet applies to plain chats only. Threads use showThreadActions.
      if (!viewModel.chatParameters.isPlainChat) return@launchOnce
      val context = viewContext ?: return@launchOnce
      // The sheet opens only after chat, counter and permissions have each emitted once. Hide or
      // unhide is chosen from the hidden state captured at that moment.
      val chat = viewModel.chatFlow.first()
      val counter = viewModel.counterFlow.first()
      val permissions = viewModel.permissionsFlow().first()
      openChatActions(context, immediateScope, chat, counter, permissions) {
        onNotifications { handleAction(viewModel.toggleNotifications()) }
        onSearch { navigate(viewModel.searchDeeplink()) }
        onMembers { navigate(viewModel.membersDeeplink()) }
        onMedia { navigate(viewModel.mediaDeeplink()) }
        if (chat.hidden) {
          onUnhide { handleAction(viewModel.toggleChatHidden(chat)) }
        } else {
          onHide { handleAction(viewModel.toggleChatHidden(chat)) }
        }
        onLeave { handleAction(viewModel.leaveChat()) }
      }
    }
  }

  private fun showChatHiddenDialog(): Job {
    return mainScope.launchOnce("showChatHiddenDialog") {
      // The dialog waits for the first non-null chat, so it cannot act on a chat that has not
      // loaded.
      val chat = viewModel.chatFlow.firstNotNull()
      val context = viewContext ?: return@launchOnce
      if (context.confirmActionWithDialog(R.string.chat_hidden_title, R.string.chat_hidden_message, R.string.chat_hidden_action)) {
        handleAction(viewModel.toggleChatHidden(chat))
      }
    }
  }

  /**
   * Only send-now uses the given draft. Reschedule and delete act on the view model's current
   * draft state.
   */
  private fun showScheduledDraftActions(task: ScheduledDraft) {
    val context = viewContext ?: return
    val dialog = ScheduledDraftActionsDialog(context)
    dialog.setTitle(UikitR.string.scheduled_message_title)
    dialog.onSendNow {
      immediateScope.launch {
        viewModel.sendScheduledNow(task)
      }
    }
    dialog.onReschedule {
      immediateScope.launch {
        viewModel.rescheduleDraft(context)
      }
    }
    dialog.onDelete {
      immediateScope.launch {
        viewModel.deleteScheduledDraft(context)
      }
    }
    dialog.show()
  }

  private fun showThreadActions(): Job {
    return immediateScope.launchOnce("threadActions") {
      if (!chatParameters.isThreadChat) return@launchOnce
      val context = viewContext ?: return@launchOnce
      // On-demand threads pass null chat and counter, and their flows are not awaited. Only the
      // thread message is always awaited before the sheet opens.
      val chat = if (chatParameters.isOnDemandThreadChat()) null else viewModel.chatFlow.first()
      val counter = if (chatParameters.isOnDemandThreadChat()) null else viewModel.counterFlow.first()
      val message = viewModel.observeMessage().first()
      showThreadActionsSheet(context, chat, counter, message, currentUserId) {
        onReadAll { viewModel.readAll() }
        onLeave { viewModel.leaveThread() }
        onCopyLink {
          immediateScope.launch {
            handleAction(viewModel.copyThreadLink())
          }
        }
        onFollowChanged { following -> viewModel.setThreadFollowing(following) }
      }
    }
  }

  private fun showUnpinLatestDialog() {
    immediateScope.launch {
      val context = viewContext ?: return@launch
      if (context.confirmActionWithDialog(R.string.unpin_latest_title, R.string.unpin_latest_text, R.string.unpin_latest_action)) {
        viewModel.unpinLatest()
      }
    }
  }

  private suspend fun confirmDelete(context: Context, message: Message) {
    // Confirm, cancel and dismissal each resume exactly once. Deletion runs only on confirm.
    // Cancelling the coroutine closes the dialog the same way as in the send-limit check.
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
      handleAction(viewModel.deleteMessage(message))
    }
  }

  /**
   * A valid thread message id wins and opens the thread. Otherwise a valid chat id opens the plain
   * chat. With neither valid, nothing happens.
   */
  private fun openForwardSource(forwarding: Forwarding) {
    if (forwarding.threadMessageId.isValidId()) {
      val chatId = forwarding.chatId
      // The -1L fallback only satisfies the non-null parameter after the validity check.
      val threadMessageId = forwarding.threadMessageId ?: -1L
      val messageId = forwarding.messageId
      navigate(ThreadChatDeeplink(threadMessageId = threadMessageId, chatId = chatId, messageId = messageId))
    } else if (forwarding.chatId.isValidId()) {
      navigate(PlainChatDeeplink(forwarding.chatId, forwarding.messageId))
    }
  }

  private fun createTask(permissions: ChatPermissions, task: MessageTask) {
    // Without createTasks the new task is not linked to this chat (-1L). The text is still carried
    // over, and null text becomes empty.
    val chatId = if (permissions.createTasks) task.message.chatId else -1L
    navigate(CreateTaskDeeplink(chatId = chatId, text = task.message.text ?: ""))
  }

  fun openDraft(draftId: Long): Job = viewModel.editScheduled(draftId)

  /**
   * The casts rely on isPlainChat and isThreadChat implying the matching ChatParameters subtype.
   * Any other kind falls back to comparing with this screen's deeplink.
   */
  fun matchesEditScheduled(editScheduledDeeplink: EditScheduledDeeplink): Boolean {
    if (chatParameters.isPlainChat) {
      return (chatParameters as ChatParameters.PlainChat).hasChat(editScheduledDeeplink.chatId)
    }
    if (chatParameters.isThreadChat) {
      return (chatParameters as ChatParameters.ThreadChat).hasThreadMessageId(editScheduledDeeplink.threadMessageId)
    }
    return editScheduledDeeplink.matches(deeplink)
  }

  override fun b0(activity: Activity) {}

  override fun bindInteractionBlock(binder: ViewBinder<InteractionBlockView>) {
    // Both callbacks suspend until the view model's job completes, not just until it is started.
    binder.onThreadFollowChanged { following ->
      viewModel.setThreadFollowing(following).join()
    }

    binder.onJoinClick {
      viewModel.join().join()
    }

    val richMessageInput = binder.view.richMessageInput
    binder.child(richMessageInput) {
      val context = view.context
      collect(viewModel.draftText(context)) { view.setDraft(it) }
      collect(viewModel.inputHint) { view.setHint(it) }
      collect(viewModel.inputMode) { view.setInputMode(it, isThreadChat = chatParameters.isThreadChat) }
      collect(viewModel.events) { view.onEvent(it) }

      view.onTextChanged { text, markup ->
        viewModel.updateDraft(text, markup)
      }

      view.onSendClick {
        sendMessageWithCompanyLimitCheck(view.context)
      }

      // Long-press on send schedules the message. It returns false without scheduling while an
      // edit or a scheduled draft is attached, so those keep their own send path.
      view.onSendLongClick {
        val attachedMessage = viewModel.draftState.value.attachedMessage
        if (attachedMessage.isEditMessage) return@onSendLongClick false
        if (attachedMessage.isScheduledMessage) return@onSendLongClick false
        viewContext?.vibratorOrNull()?.vibrateCompat(50L, 2)
        immediateScope.launch {
          viewModel.scheduleMessage(attachedMessage)
        }
        true
      }

      view.onAttachClick {
        immediateScope.launch {
          viewModel.openAttachmentPicker()
        }
      }

      ViewCompat.setOnReceiveContentListener(view.editText, FilePasteHandler.mimeTypes(), FilePasteHandler(viewModel::addFiles))

      // Input focus is requested only for a newly created chat.
      if (deeplink.isNew) {
        coroutineScope.launch {
          view.requestInputFocus()
        }
      }
    }

    val belmeRo = binder.view.belmeRo
    binder.child(belmeRo) {
      bindAttachments(viewModel.attachments)
      // The draft state is read inside the lambdas, so each bind sees the latest attached message
      // and attachments, not a snapshot.
      val draftState = messageSender.draftState
      bindAttachedMessage { draftState.value.attachedMessage }
      val itemsState = messageSender.draftState
      bindAttachedItems { itemsState.value.attachments }
      bindUploads(messageSender.belmeRoState)

      onDraftAction {
        when (it) {
          is DraftBarAction.Send -> viewModel.editScheduled(it.draftId)
          is DraftBarAction.OpenScheduled -> navigate(ScheduledMessagesDeeplink(true))
        }
      }

      onItemAction {
        when (it) {
          is BelmeRoItemAction.Remove -> messageSender.removeAttachment(it.item)
          is BelmeRoItemAction.ScheduledOptions -> showScheduledDraftActions(it.draft)
          is BelmeRoItemAction.Open -> when (val attached = it.attachedMessage) {
            is ReplyMessage -> messageLoader.scrollToMessage(attached.messageId)
            is EditedMessage -> messageLoader.scrollToMessage(attached.messageId)
            is ScheduledDraft -> navigate(ScheduledMessagesDeeplink(true))
          }
        }
      }

      onAttachEvent {
        // Media attachments open in the media viewer on the root router, with the whole draft
        // attachment list. Every other event goes to actionsHandler.
        if (it is AttachEvent.Open && it.item.isMedia) {
          val router = rootRouter
          navigate(mediaViewerDeeplink(messageSender.draftState.value.attachments, it.item), router)
        } else {
          actionsHandler.handleAttachEvent(it)
        }
      }

      onLinkAction { action ->
        when (action) {
          is LinkAction.Open -> {
            val uri = Uri.parse(action.link.preview.attributes.url)
            val context = (view as BelmeRoView).context
            openInBrowser(uri, context)
          }
          is LinkAction.Insert -> binder.view.richMessageInput.editText.insertLink(action.link.preview)
        }
      }
    }
  }

  override fun bindMessageList(resources: BindingController.ViewResources, rootView: View) {
    resources.bind(R.id.new_messages_button) {
      collect(viewModel.readTracker.unreadCount) { view.setCount(it) }
      launchOn(e0_2.a()) { viewModel.readTracker.refresh() }
    }

    val view = rootView.findViewById<RecyclerView>(R.id.messages)
    val drawable = R.drawable.reply.toTintedDrawable(rootView.context, R.color.icon_tint_color)
    // The reply icon appears on swipe. The reply is attached only when canSelectMessage allows it.
    val swipeCallback = MessageSwipeCallback(drawable, { canSelectMessage(it) }, { selectMessage(it) })
    ItemTouchHelper(swipeCallback).attachToRecyclerView(view)
  }

  override fun bindMentions(interactionBlock: ViewBinder<InteractionBlockView>, suggestions: ViewBinder<FloatingMentionsView>) {
    val richMessageInput: RichMessageInput = interactionBlock.view.richMessageInput

    suggestions.collect(viewModel.observeMembers()) { suggestions.view.setItems(it) }

    suggestions.view.isInThreadChat = chatParameters.isThreadChat

    suggestions.view.onMentionClick = { mention ->
      richMessageInput.insertMention(mention, currentUserId)
    }

    richMessageInput.onMentionQuery { query ->
      viewModel.handleMention(query)
    }

    richMessageInput.onMentionsHidden {
      suggestions.view.hide()
    }

    richMessageInput.onHeightChanged { offset ->
      val totalPaddingTop = richMessageInput.editText.totalPaddingTop
      // Mentions float above the input. For example, height 120, offset 20 and totalPaddingTop 16
      // give a translation of 84.
      suggestions.view.verticalTranslation = richMessageInput.height - offset - totalPaddingTop
    }
  }

  override fun bindToolbar(binder: ViewBinder<ChatToolbarView>) {
    binder.view.isThread = chatParameters.isThreadChat

    // The toolbar starts unpinned. Pinned messages arrive later through pinnedFlow.
    binder.view.isPinned = false

    binder.collect(loadState) { binder.view.setState(it) }

    binder.collect(viewModel.chatFlow) { binder.view.setChat(it) }

    binder.collect(viewModel.folderFlow) { binder.view.setFolder(it) }

    binder.collect(viewModel.user) { binder.view.setUser(it) }

    binder.collect(viewModel.onlineFlow) { binder.view.setOnline(it) }

    binder.collect(viewModel.usersFlow) { binder.view.setUsers(it) }

    binder.collect(viewModel.videoRoomFlow) { binder.view.setVideoRoom(it) }

    binder.collect(viewModel.pinnedFlow) { binder.view.setPinnedMessages(it) }

    binder.collect(get<NetworkState>().connectionState) { binder.view.setConnection(it) }

    // The unread count is read once per attach, not collected, so it does not update while
    // attached.
    binder.whenAttached { binder.view.setUnreadCount(viewModel.unreadCount()) }

    binder.collect(viewModel.statusFlow) { binder.view.setStatus(it) }

    binder.onTitleClick { openChatInfo() }

    binder.onSearchClick {
      mainScope.launchOnce("openSearch") {
        navigate(viewModel.searchDeeplink())
      }
    }

    binder.onHiddenClick { showChatHiddenDialog() }

    binder.onSpanClick(
      { s, t -> viewContext?.let { handleAction(spanClickAction(it, s, t)) } },
      { s, t -> viewContext?.let { showMenu(spanLongClickMenu(it, s, t)) } },
    )

    binder.onPinnedClick {
      // Before pinned data loads the click does nothing. One pinned message asks to unpin it, and
      // more than one opens the pinned list.
      val pinned = viewModel.pinnedFlow.currentValue ?: return@onPinnedClick
      if (pinned.count == 1) {
        showUnpinLatestDialog()
      } else {
        navigatePinned()
      }
    }

    binder.onPinnedCloseClick { viewModel.closePinned() }

    binder.onMenuClick {
      // Chats that are neither thread nor plain get no menu.
      if (chatParameters.isThreadChat) {
        showThreadActions()
      } else if (chatParameters.isPlainChat) {
        showChatActions()
      }
    }

    binder.onAvatarClick {
      // restart = false is passed for navigation launches, unlike the search launch, which uses
      // the default.
      mainScope.launchOnce("openChatAvatar", restart = false) {
        navigate(viewModel.chatAvatarDeeplink())
      }
    }

    binder.onCallClick {
      val context = viewContext ?: return@onCallClick
      joinVideoCall(context)
    }

    binder.onParentChatClick {
      mainScope.launchOnce("openParentChat", restart = false) {
        navigate(viewModel.parentChatDeeplink())
      }
    }

    binder.onThreadMembersClick {
      mainScope.launchOnce("openThreadMembers", restart = false) {
        navigate(viewModel.threadMembersDeeplink())
      }
    }
  }

  override fun bindVisibleItems(listener: VisibleItemsListener) {
    listener.onItemVisible { recycler, position, _, _, _ ->
      if (isAttached && recycler.visibility == View.VISIBLE) {
        val item = (recycler.adapter as? FastAdapter<*>)?.getItem(position)
        if (item is FlaggedTask) {
          viewModel.readTracker.onMessageVisible(item.task.message.id)
        }
      }
    }
  }

  override fun joinVideoCall(context: Context) {
    mainScope.launchOnce("joinCall") {
      // Without call access, access is requested and the call attempt ends here. The user has to
      // tap again after access is granted.
      if (!viewModel.canJoinCall()) {
        viewModel.requestCallAccess()
        return@launchOnce
      }
      val chat = viewModel.chatFlow.first()
      val videoRoom = viewModel.videoRoomFlow.first()
      // In an archived chat a call can only join a room that is already in progress. With no room,
      // or a finished room, a toast is shown and nothing starts.
      if (chat.archived && (videoRoom == null || !videoRoom.isInProgress())) {
        handleAction(ToastAction(R.string.call_unavailable_in_archived_chat))
        return@launchOnce
      }
      val callScope = mainScope
      val chatId = chatParameters.chatId()
      val callService = get<CallService>()
      startCall(context, callScope, chatId, callService) { call ->
        startActivity(callIntent(call, context))
      }
    }
  }

  override suspend fun messageActions(task: MessageTask, flags: Int): ActionSheetBuilder.() -> Unit {
    // Messages flagged 2 or 16 only get the reduced action set.
    if (flags.hasFlag(2) || flags.hasFlag(16)) {
      return {
        section {
          val text = task.message.text
          if (text != null && !text.isBlank()) {
            copyTextAction { viewModel.markRead(task.message) }
          }
          if (flags.hasFlag(2) || flags.hasFlag(16)) {
            editScheduledAction { viewModel.editScheduledMessage(task.key) }
          }
          // Cancelling is offered only for flag 16. Flag 2 allows copy and edit only.
          if (flags.hasFlag(16)) {
            deleteScheduledAction { viewModel.cancelScheduledMessage(task.key) }
          }
        }
      }
    }

    // The thread root is the message whose id equals the thread's threadMessageId. It is false in
    // plain chats because of the short-circuit before the cast.
    val isThreadRoot = chatParameters.isThreadChat &&
      (chatParameters as ChatParameters.ThreadChat).threadMessageId() == task.message.id
    val threadMessageId = if (chatParameters.isThreadChat) {
      (chatParameters as ChatParameters.ThreadChat).threadMessageId()
    } else {
      -1L
    }
    // Actions on the thread root are governed by the parent chat's permissions, not the thread's.
    val permissions = if (isThreadRoot) viewModel.parentChatPermissions.first() else viewModel.permissionsFlow().first()
    val canWrite = permissions.writeMessages || permissions.writeThreadMessages
    val reactions = viewModel.getAvailableEmojis()

    return {
      if (permissions.setReactions) {
        val activity = context.findAppCompatActivity() as QuatetoActivity
        val popup = EmojiPopupInteractor.create(activity.emojiPopupHelper(), this)
        quickReactions(
          reactions,
          { emoji -> viewModel.toggleReaction(task.message.id, emoji) },
          { immediateScope.launch { viewModel.openAllReactions(task.message) } },
          popup,
        )
      }
      readsAndReactions(task.message, currentUserId, viewModel.getReaders(task.message), {
        rootRouter.push(ReadUsersScreen(task.message.id))
      })

      section {
        // Threads can be created only from plain chats, and never from the thread root.
        if (!chatParameters.isThreadChat && permissions.createThreads && !isThreadRoot) {
          createThreadAction {
            immediateScope.launch { handleAction(viewModel.createThread(task.message)) }
          }
        }
        if (isThreadRoot) {
          openParentChatAction {
            mainScope.launchOnce("openParentChat", restart = false) {
              navigate(viewModel.parentChatDeeplink())
            }
          }
        }
        if (canWrite && !isThreadRoot) {
          replyAction(chatParameters.isThreadChat) { viewModel.attachReplyMessage(task) }
        }
        val forwarding = task.message.forwarding
        if (forwarding != null) {
          openForwardSourceAction { openForwardSource(forwarding) }
        }
      }

      section {
        // Inside a thread, non-root messages discuss within that thread. Otherwise a discussion is
        // anchored to the message's own chat.
        if (!isThreadRoot && chatParameters.isThreadChat) {
          discussAction { viewModel.navigateToSource(task.message, SubTypeChat.THREAD, threadMessageId) }
        } else {
          discussAction { viewModel.navigateToSource(task.message, SubTypeChat.DISCUSSION, task.message.chatId) }
        }
        copyTextAction { viewModel.markRead(task.message) }
        copyLinkAction { handleAction(viewModel.copyLink(task.message)) }
      }

      section {
        // Only the author can edit, and only with write rights, on a message that is not forwarded
        // and is not the thread root.
        if (canWrite && task.message.userId == viewModel.myUserId() && task.message.forwarding == null && !isThreadRoot) {
          editMessageAction { viewModel.sendMessage(task) }
        }
        if (!isThreadRoot) {
          forwardAction { launchAction { viewModel.forward(task) } }
        }
        favoriteAction(task.message) { launchAction { viewModel.editMessage(task.message) } }
        if (permissions.pinMessages && !isThreadRoot) {
          pinAction(task.message) { launchAction { viewModel.replyTo(task.message) } }
        }
      }

      // The sheet is captured here because `this` inside section refers to the section, while the
      // delete dialog needs the sheet's context.
      val sheet = this
      section {
        createTaskAction { createTask(permissions, task) }
        if (viewModel.canRemoveMessage(task.message, permissions)) {
          deleteAction {
            mainScope.launch { confirmDelete(sheet.context, task.message) }
          }
        }
        // Reporting makes no request here; it only shows a toast.
        reportAction { handleAction(ToastAction(R.string.report_sent)) }
      }
    }
  }
}
