/*
 * Builds and drives the preview screen for one user, given by its id. A user flow emits the cached
 * user while the server is asked, then the fetched result and, after a success, later updates.
 * This flow is combined with the visible custom properties, the current profile and the company
 * into a ScreenState. Each Content state built this way starts background loads of tag names and
 * of the "stranger" check, which write into that state's own holders. onUiEvent turns screen
 * events into UI actions such as deeplinks and toasts, clipboard copies, link opening, or a dialog
 * lookup followed by navigation.
 */
package user.preview

import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.content.Context
import app.chat.loading.TaskTagLoader
import app.company.CompanyStore
import app.extensions.android.copyToClipboard
import app.chat.loading.loadTaskTags
import app.phone.openInCustomTab
import app.phone.toHttpsUri
import logging.Logger
import app.navigation.MviViewModel
import app.parcel.EmptyParcel
import app.parcel.UserIdParcel
import loaders.chat.ChatTask
import app.profile.ContactKind
import app.profile.CustomTagsFieldData
import app.profile.FieldData
import app.profile.ListFieldData
import app.profile.OpenUserAction
import app.profile.PreviewTab
import app.profile.ScreenState
import app.profile.SimpleFieldData
import app.profile.SystemTagsFieldData
import app.profile.UserIdRequest
import app.profile.UserRights
import app.profile.UserScreenAction
import app.properties.PropertiesDataStore
import app.store.ProfileStore
import attachment.EntityWrapper
import attachment.UserIdEntity
import com.belbero.model.bootstrap.Profile
import com.belbero.model.company.Company
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.networking.NoElementInBatchResponseException
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import contactinfo.EmailAddress
import contactinfo.PhoneNumber
import coroutines.launchTagged
import datapoint.Result.Error
import datapoint.Result.Loading
import datapoint.Result.Success
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import loaders.chat.TagTask
import logging.LogLevel
import logging.log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import userprofile.R
import app.di5.UserRepository

class UserPreviewViewModel(
    private val userId: Long
) : MviViewModel<ScreenState, UserScreenAction, UiAction>(), TaskTagLoader, KoinComponent {

    private val context by inject<Context>()

    private val userRepository by inject<UserRepository>()
    private val chatRepository by inject<ChatRepository>()
    private val sessionProvider by inject<ProfileStore>()
    private val propertiesRepository by inject<PropertiesDataStore>()
    private val preferences by inject<CompanyStore>()
    private val onlineProvider by inject<OnlineProvider>()

    /**
     * Shared eagerly with replay 1 so that combine below always gets the latest result, even
     * though it subscribes after the first emission. After an Error the flow ends, so no later
     * updates arrive for this screen.
     */
    private val uiStateFlow = flow<datapoint.Result<User>> {
        // The cached user (if any) while the server is asked, then the user and its later updates.
        emit(Loading(userRepository.findUser(userId)))
        val result = userRepository.fetchUserByIdOrLoad(userId)
        emit(result)
        // Live updates are watched only after a successful fetch, and null emissions from the
        // repository are dropped, so the screen keeps the last known user.
        if (result is Success) emitAll(userRepository.observeUser(userId).filterNotNull().map { Success(it) })
    }.shareIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        replay = 1,
    )

    init {
        // Runs before isStrangerFlow below is set up, because Kotlin runs property initializers
        // and init blocks in declaration order.
        onlineProvider.preload(listOf(userId))
    }

    /**
     * Null means the online state is not known yet.
     */
    private val isStrangerFlow = onlineProvider.online(userId).stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = null,
    )

    /**
     * Compares the session user with the viewed id, not with any loaded User, and is re-read from
     * the profile store on each access.
     */
    val isCurrentUser: Boolean
        get() = sessionProvider.currentValue().id == userId

    val isStranger: StateFlow<Boolean?>
        get() = isStrangerFlow

    // Only visible custom user properties are shown on the screen
    private val propertiesFlow = propertiesRepository.stateFlow
        .map { properties ->
            properties.filter { property ->
                !property.hidden && property.id > 0 && property.field == PropertyType.CUSTOM && property.entityType == EntityType.USER
            }
        }
        .shareIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            replay = 1,
        )

    /**
     * The lambda re-runs whenever any of the four sources emits. For example, a property list
     * change rebuilds Content and so launches loadTags and loadIsStranger again for the new
     * object. A Loading result with no cached user gives ScreenState.Loading. With a cached user
     * it already shows full Content built from that cache.
     */
    val uiState: StateFlow<ScreenState> = combine(
        uiStateFlow,
        propertiesFlow,
        sessionProvider.stateFlow,
        preferences.stateFlow,
    ) { screenState, propertiesOrder, session, company ->
        val state: ScreenState = when (screenState) {
            is Error -> ScreenState.Error(screenState.error is NoElementInBatchResponseException)
            is Success -> ScreenState.Content(
                user = screenState.value,
                canWriteMessage = UserIdRequest(userId),
                userRights = screenState.value.buildPermissions(session, company),
                mainFields = screenState.value.buildInfoRows(),
                additionalFields = screenState.value.buildPropertyRows(propertiesOrder)
            ).apply {
                // The side effects run inside the combine lambda, so they fire once per rebuilt
                // state and fill holders owned by that specific Content instance.
                loadTags(this)
                loadIsStranger(this)
            }
            is Loading -> {
                val user = screenState.data
                if (user == null) {
                    ScreenState.Loading
                } else {
                    ScreenState.Content(
                        user = user,
                        canWriteMessage = UserIdRequest(userId),
                        userRights = user.buildPermissions(session, company),
                        mainFields = user.buildInfoRows(),
                        additionalFields = user.buildPropertyRows(propertiesOrder)
                    ).apply {
                        loadTags(this)
                        loadIsStranger(this)
                    }
                }
            }
        }
        log(LogLevel.DEBUG) { "UserScreen: user result: $screenState $company $session" }
        return@combine state
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        initialValue = ScreenState.Loading,
    )

    /**
     * The repository's data is negated before it is stored, so a true result disables writing.
     * When data is null, canWriteMessage keeps its current value.
     */
    private fun loadIsStranger(screenState: ScreenState.Content) {
        scope.launchTagged("loadIsStranger") {
            userRepository.isStrangerById(screenState.canWriteMessage.userId)
                .data?.let { permission -> screenState.canWriteMessage.setData(!permission) }
        }
    }

    /**
     * Group tags from the main fields load in one child coroutine, and each custom tags field
     * loads in its own, so the lookups run in parallel under one tagged parent.
     */
    private fun loadTags(screenState: ScreenState.Content) {
        scope.launchTagged("loadTags") {
            launch {
                val tags = screenState.mainFields
                    .filterIsInstance<SystemTagsFieldData>()
                    .flatMap { it.tags }
                loadTaskTags(tags, TagPropertyId.GroupTags)
            }
            screenState.additionalFields.filterIsInstance<CustomTagsFieldData>().forEach { tag ->
                launch { loadTaskTags(tag.tags, TagPropertyId.Custom(tag.propertyId)) }
            }
        }
    }

    fun onUiEvent(uiEvent: UserScreenAction) {
        when (uiEvent) {
            is UserScreenAction.OpenUserActions -> {
                dispatchUiAction(OpenUserAction)
            }
            is UserScreenAction.OpenTabActions -> {
                // Only the Info tab opens the user actions. Events from other tabs are ignored.
                if (uiEvent.tab == PreviewTab.Info) dispatchUiAction(OpenUserAction)
            }
            is UserScreenAction.OpenAvatar -> {
                dispatchUiAction(DeeplinkAction(EntityWrapper(UserIdEntity(userId))))

            }
            is UserScreenAction.OpenUserChat -> scope.launchTagged("OpenUserChat", replace = false) {
                // Nothing happens unless the screen currently shows Content.
                val canWriteMessage = uiState.value.asContent()?.canWriteMessage
                    ?: return@launchTagged
                // A false value blocks the tap, whether the stranger check said so or a dialog
                // request is already running. Setting false just below makes repeated taps no-ops
                // until the request ends.
                if (canWriteMessage.value == false) return@launchTagged
                canWriteMessage.setData(false)

                // On success the app navigates to the found or created dialog. On error a toast
                // shows the first API error message, if there is one. The holder is set back to
                // true after either outcome.
                val result = chatRepository.findOrCreateDialog(userId)
                if (result is Success) {
                    dispatchUiAction(DeeplinkAction(PlainChatDeeplink(result.value.id)))
                }
                if (result is Error) {
                    dispatchUiAction(ToastAction(R.string.error, result.apiErrors.firstOrNull()?.message))
                }
                canWriteMessage.setData(true)
            }
            is UserScreenAction.CopyUserLink -> context.copyToClipboard("${context.getString(R.string.user_link)}chats?user_id=$userId")
            is UserScreenAction.EditProfile -> {
                dispatchUiAction(DeeplinkAction(UserIdParcel(userId)))
            }
            is UserScreenAction.EditStatus -> dispatchUiAction(DeeplinkAction(EmptyParcel))
            is UserScreenAction.ExitScreen -> dispatchUiAction(EmptyAction)
            is UserScreenAction.FieldClick -> when (uiEvent.fieldData.type) {
                ContactKind.TEXT -> context.copyToClipboard(uiEvent.fieldData.value)
                // Mentions are copied with an at sign, so the value "dev" becomes "@dev".
                ContactKind.MENTION -> context.copyToClipboard("@${uiEvent.fieldData.value}")
                ContactKind.PHONE -> dispatchUiAction(DeeplinkAction(PhoneNumber(uiEvent.fieldData.value)))
                ContactKind.EMAIL -> dispatchUiAction(DeeplinkAction(EmailAddress(uiEvent.fieldData.value)))
                // Any exception from converting or opening the link is caught and only logged, so
                // a malformed value does not crash the screen.
                ContactKind.LINK -> try {
                    uiEvent.fieldData.value.toHttpsUri().openInCustomTab(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.d(e)
                }
            }
            is UserScreenAction.FieldLongClick -> when (uiEvent.fieldData.type) {
                // A long press copies phone and email values instead of opening them. Every other
                // kind behaves exactly like a normal click.
                ContactKind.PHONE, ContactKind.EMAIL -> context.copyToClipboard(uiEvent.fieldData.value)
                else -> onUiEvent(UserScreenAction.FieldClick(uiEvent.fieldData))
            }
        }
    }

    fun onChatTask(chatTask: ChatTask) {
        dispatchUiAction(DeeplinkAction(PlainChatDeeplink(chatTask.chatId)))
    }

    /**
     * Rows follow the order of the filtered property list. Properties the user has no value for
     * are skipped. The LINK kind comes from the property definition's dataType, while the value's
     * own dataType picks the branch. Data types other than the listed ones produce no row.
     */
    private fun User.buildPropertyRows(propertiesOrder: List<Property>): List<FieldData> = propertiesOrder.mapNotNull { property ->
        val value = properties.find { it.id == property.id } ?: return@mapNotNull null

        when (value.dataType) {
            DataType.STRING, DataType.NUMBER, DataType.DATE, DataType.LINK -> {
                // A scalar value whose string form is null is dropped, and the shown text is
                // trimmed.
                val stringValue = value.valueToString() ?: return@mapNotNull null
                SimpleFieldData(
                    id = property.id,
                    name = property.name,
                    nameRes = 0,
                    iconRes = 0,
                    value = stringValue.trim(),
                    type = if (property.dataType == DataType.LINK) ContactKind.LINK else ContactKind.TEXT,
                )
            }
            DataType.MULTI_SELECT -> {
                if (value !is PropertyValue.MultiSelect) return@mapNotNull null
                // A null or empty selection drops the row. Ids [3, 7] become TagTask(3) and
                // TagTask(7), which loadTags resolves later.
                val tagTasks = value.value?.takeIf { it.isNotEmpty() }?.map { tagId ->
                    TagTask(tagId)
                } ?: return@mapNotNull null

                CustomTagsFieldData(
                    propertyId = property.id,
                    name = property.name,
                    tags = tagTasks,
                )
            }
            else -> null
        }
    }

    /**
     * Rows are added in a fixed order: nickname, time zone (not for bots), phone, email,
     * department, then system tags (not for guests). Nickname is only checked for null, while the
     * other text fields are also skipped when blank.
     */
    private fun User.buildInfoRows(): List<FieldData> = buildList {
        val userNickname = nickname
        if (userNickname != null) add(SimpleFieldData(
            id = "nickname",
            name = null,
            iconRes = R.drawable.ic_nickname,
            nameRes = R.string.nickname,
            value = userNickname,
            type = ContactKind.MENTION,
        ))
        if (!isBot()) {
            val userTimeZone = timeZone
            if (!userTimeZone.isNullOrBlank()) add(ListFieldData(userTimeZone))
        }
        val userPhoneNumber = phoneNumber
        if (!userPhoneNumber.isNullOrBlank()) add(SimpleFieldData(
            id = "telephone",
            name = null,
            iconRes = R.drawable.ic_phone,
            nameRes = R.string.phone,
            value = userPhoneNumber,
            type = ContactKind.PHONE,
        ))
        val userEmail = email
        if (!userEmail.isNullOrBlank()) add(SimpleFieldData(
            id = "email",
            name = null,
            iconRes = R.drawable.ic_email,
            nameRes = R.string.email,
            value = userEmail,
            type = ContactKind.EMAIL,
        ))
        val userDepartment = department
        if (!userDepartment.isNullOrBlank()) add(SimpleFieldData(
            id = "department",
            name = null,
            iconRes = R.drawable.ic_department,
            nameRes = R.string.department,
            value = userDepartment,
            type = ContactKind.TEXT,
        ))

        // Guests get no system tags row. For other roles the row is added only when tagsIds() is
        // not empty.
        if (companyRole != Role.GUEST) {
            tagsIds().takeIf { it.isNotEmpty() }?.map { TagTask(it) }?.let {
                add(SystemTagsFieldData(it))
            }
        }
    }

    /**
     * canModifyUser is always true for the current user. Otherwise it requires the viewer to be an
     * admin in the same company, with the target not being the company owner. For example, an
     * admin viewing the owner of their own company gets false.
     */
    private fun User.buildPermissions(
        profile: Profile,
        company: Company,
    ): UserRights {
        // This comes from the viewed id through isCurrentUser, not from this.id. It matches only
        // while the receiver is the screen's own user.
        val isMyUser = isCurrentUser
        val sameCompany = this.companyId == profile.companyId
        val isOwner = company.ownerId == this.id
        val myUserIsAdmin =  profile.role == Role.ADMIN
        val canModifyUser = if (isMyUser) {
            true
        } else {
            myUserIsAdmin && sameCompany && !isOwner
        }
        return UserRights(isMyUser, canModifyUser, sameCompany)
    }
}
