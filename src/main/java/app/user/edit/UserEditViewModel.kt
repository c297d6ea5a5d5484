/*
 * Loads one user by id, builds the list of profile field items shown for that user, and turns each
 * item's value changes into save requests. `userFlow` is a deferred fetch started at construction
 * and awaited by both `fieldItemsFlow` and `checkEditableFields`. `checkEditableFields` writes
 * `editableFieldsFlow`, which each field item receives through its own wrapper flow. The init
 * block waits for the built items and subscribes `handleFieldChange` to each `ValidatedItem`.
 * `saveUser` then either maps API errors back onto the matching item or emits a `UiAction` on
 * `messageChannel`, while socket user events only refresh the avatar.
 */
package app.user.edit

import app.R
import android.content.Context
import android.net.Uri
import app.company.CompanyStore
import app.config.Config
import app.images2.ImageProcessor
import app.json.joda.createJson
import app.di5.UserRepository
import app.listcontroller.DecoratedItem
import app.navigation.BaseViewModel
import app.properties.PropertiesDataStore
import app.repository2.CustomTagRepository
import app.store.ProfileStore
import app.tracking.TrackingHub
import app.tracking.toTrackingUser
import app.user.defaults.ProfileRepository
import actions2.DefaultDialogAction
import actions2.SnackbarAction
import actions2.UiAction
import coroutines.launchLocked
import coroutines.launchTaggedIn
import storage.FileStorage
import datapoint.Result
import datapoint.ResultStatus
import datapoint.unwrapOrThrow
import ui.views.validator.nicknameValidator
import app.usecase.TagUseCase
import fields.ActionMode
import fields.CustomFieldItemFactory
import fields.Listable
import fields.LoadingItem
import fields.ValidatedItem
import co.quateto.fields.properties.item.AvatarFieldItem
import co.quateto.fields.properties.item.EmailFieldItem
import co.quateto.fields.properties.item.FirstLastNameFieldItem
import co.quateto.fields.properties.item.PhoneFieldItem
import co.quateto.fields.properties.item.SimpleFieldItem
import co.quateto.fields.properties.item.TagsFieldItem
import co.quateto.items.common.PromptItem
import com.belbero.model.properties.DataType.MULTI_SELECT
import com.belbero.model.properties.DataType.STRING
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyType.COMPANY_NAME
import com.belbero.model.properties.PropertyType.CUSTOM
import com.belbero.model.properties.PropertyType.DEPARTMENT
import com.belbero.model.properties.PropertyType.EMAIL
import com.belbero.model.properties.PropertyType.GROUP_TAGS
import com.belbero.model.properties.PropertyType.JOB_TITLE
import com.belbero.model.properties.PropertyType.LAST_NAME
import com.belbero.model.properties.PropertyType.NAME
import com.belbero.model.properties.PropertyType.NICKNAME
import com.belbero.model.properties.PropertyType.PHONE_NUMBER
import com.belbero.model.properties.PropertyValue.MultiSelect
import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.user.User
import com.belbero.model.user.request.UserRequestBody
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import org.koin.core.component.inject
import java.io.IOException

internal class UserEditViewModel(
    private val userId: Long,
) : BaseViewModel() {
    private val context: Context by inject()
    private val profileRepository: ProfileStore by inject()
    private val propertyRepository: PropertiesDataStore by inject()
    private val localCache: CompanyStore by inject()
    private val avatarService: ProfileRepository by inject()
    private val userRepository: UserRepository by inject()
    val tracker: CustomTagRepository by inject()
    private val socketClient: SocketClient by inject()
    private val imageUploader: ImageProcessor by inject()
    val account: TagUseCase by inject()

    /**
     * Getter that returns `scope` on each access; every coroutine this class starts, including the
     * deferred fields below, runs in it.
     */
    private val deeplinkRouter get() = scope

    /**
     * Created with no replay and no extra buffer, so an action emitted while nothing collects is
     * dropped rather than kept for a later collector.
     */
    val messageChannel = MutableSharedFlow<UiAction>()

    /* fetch user model, used in other flows */
    private val userFlow = deeplinkRouter.async(Dispatchers.IO) {
        // Starts as soon as the view model is built; `data` can be null, and then `fieldItemsFlow`
        // yields an empty list and `checkEditableFields` returns without setting anything.
        userRepository.getUserById(userId).data
    }
    /**
     * Starts empty, so until `checkEditableFields` assigns a list no `PropertyType` is in it;
     * every field item gets this same flow through its wrapper class.
     */
    private val editableFieldsFlow = MutableStateFlow<List<PropertyType>>(emptyList())
    /**
     * A `Deferred` computed once on the default dispatcher; `init`, `handleUserEvent` and
     * `saveUser` all await the same list rather than rebuilding it.
     */
    val fieldItemsFlow = deeplinkRouter.async(Dispatchers.Default) {
        val user = userFlow.await() ?: return@async emptyList()
        val profile = profileRepository.firstValue()
        val properties = propertyRepository.propertiesOf(EntityType.USER)
        // Profile actions apply when the viewer edits their own record or is an admin; e.g. a
        // non-admin with id 5 viewing user 7 gets false, which hides phone and email below.
        val withProfileActions = user.id == profile.id || profile.isAdmin
        // The blocked-fields prompt is built only when the block reason equals "sso" and at least
        // one field is blocked; this flag also changes the spacing pass at the end.
        val blockedFieldsItem =
            withProfileActions && user.blockedFieldsReason == "sso" && user.blockedFields.isNotEmpty()

        val items = mutableListOf<DecoratedItem<*>>()

        // The avatar is always the first item; its flag is true only when the shown user is the
        // signed-in profile.
        items.add(
            AvatarFieldItem(
                MutableStateFlow(userId == profile.id),
                user.thumbCircleAvatarImage(),
            )
        )

        // Added right after the avatar, so when present the prompt is the second item; a null
        // prompt means no blocked field matched a known property.
        if (blockedFieldsItem) {
            buildBlockedFieldsPrompt(user, properties)?.let { items.add(it) }
        }

        items.add(
            FirstLastNameFieldItem(
                NameFieldFlow(editableFieldsFlow),
                user.name,
                user.lastName,
            )
        )
        // When the property list has no JOB_TITLE entry, a local fallback `Property` with id -1
        // and a localized name is used; the same pattern repeats for the other fixed fields, and
        // id -1 keeps these fallbacks out of the loop further down.
        items.add(
            SimpleFieldItem(
                properties.firstOrNull { it.field == JOB_TITLE } ?: Property(
                    -1,
                    context.getString(R.string.job_title),
                    JOB_TITLE,
                    STRING,
                    false,
                    EntityType.USER,
                    false,
                ),
                user.jobTitle,
                JobTitleFlow(editableFieldsFlow),
                R.layout.item_job_title,
            )
        )

        items.add(
            SimpleFieldItem(
                properties.firstOrNull { it.field == NICKNAME } ?: Property(
                    -1,
                    context.getString(R.string.nickname),
                    NICKNAME,
                    STRING,
                    false,
                    EntityType.USER,
                    false,
                ),
                user.nickname,
                NicknameFlow(editableFieldsFlow),
                R.layout.item_nickname,
                inputValidator = nicknameValidator,
                hint = R.string.nickname_hint,
            )
        )

        // Phone and email are added only with profile actions; the dial and mail shortcuts appear
        // only when the viewer looks at someone else.
        if (withProfileActions) {
            items.add(
                PhoneFieldItem(
                    properties.firstOrNull { it.field == PHONE_NUMBER } ?: Property(
                        -1,
                        context.getString(R.string.phone_number),
                        PHONE_NUMBER,
                        STRING,
                        false,
                        EntityType.USER,
                        false,
                    ),
                    ActionMode.NONE,
                    user.phoneNumber,
                    PhoneNumberFlow(editableFieldsFlow),
                    showDial = profile.id != userId,
                )
            )
        }

        if (withProfileActions) {
            items.add(
                EmailFieldItem(
                    properties.firstOrNull { it.field == EMAIL } ?: Property(
                        -1,
                        context.getString(R.string.email),
                        EMAIL,
                        STRING,
                        false,
                        EntityType.USER,
                        false,
                    ),
                    ActionMode.NONE,
                    user.email,
                    EmailFlow(editableFieldsFlow),
                    showMail = profile.id != userId,
                )
            )
        }

        items.add(
            SimpleFieldItem(
                properties.firstOrNull { it.field == DEPARTMENT } ?: Property(
                    -1,
                    context.getString(R.string.department),
                    DEPARTMENT,
                    STRING,
                    false,
                    EntityType.USER,
                    false,
                ),
                user.department,
                DepartmentFlow(editableFieldsFlow),
                R.layout.item_department,
            )
        )

        // Group tags are shown only when the "employees_update" feature is on; the initial tags
        // come from the user's first MULTI_SELECT value whose field is GROUP_TAGS, or an empty
        // list.
        if (Config.hasFeature("employees_update")) {
            items.add(
                TagsFieldItem(
                    properties.firstOrNull { it.field == GROUP_TAGS } ?: Property(
                        -1,
                        context.getString(R.string.group_tags),
                        GROUP_TAGS,
                        MULTI_SELECT,
                        false,
                        EntityType.USER,
                        false,
                    ),
                    GroupTagsFlow(editableFieldsFlow),
                    GroupTagLoader(this@UserEditViewModel),
                    user.properties.filterIsInstance<MultiSelect>()
                        .firstOrNull { it.field == GROUP_TAGS }?.value ?: emptyList(),
                    job,
                )
            )
        }

        // Only visible properties with real ids are looped; fixed fields such as JOB_TITLE fall
        // into the empty branch because they were already built above.
        for (property in properties.filter { !it.hidden && it.id != -1L }) {
            when (property.field) {
                COMPANY_NAME -> {
                    // The company name is shown, always read-only through `flowOf(false)`, only
                    // when the viewer's profile lists more than one workspace; null counts as
                    // none.
                    val companyIds: List<String> = profile.workspaceIds ?: emptyList()
                    if (companyIds.size > 1) {
                        items.add(
                            SimpleFieldItem(
                                property,
                                user.companyName,
                                value = flowOf(false),
                                layoutId = R.layout.item_company_name,
                            )
                        )
                    }
                }

                // The factory may return null for a property it cannot render, in which case
                // nothing is added; the user's current value is matched by property id.
                CUSTOM -> CustomFieldItemFactory.create(
                    property,
                    user.properties.firstOrNull { it.id == property.id },
                    flow = PropertyFlow(editableFieldsFlow, property),
                    factory = job,
                )?.let(items::add)

                else -> {}
            }
        }

        // Every item gets a divider and a top offset of 16, except that when the blocked prompt is
        // present the prompt and the name item skip the offset, so the two sit directly together.
        items.forEach {
            it.withDivider().apply {
                if (!blockedFieldsItem || (it !is PromptItem && it !is FirstLastNameFieldItem))
                    withTopOffset(16)
            }
        }
        // Only the final item gets the bottom offset; nothing happens on an empty list.
        items.lastOrNull()?.withBottomOffset(16)
        // make the last loading item visible
        items.lastOrNull { it is LoadingItem }?.apply { (this as LoadingItem).loading?.value = true }
        items
    }

    init {
        // Subscribing must wait for the item list; items that are not `ValidatedItem` (the prompt,
        // for instance) never trigger saves.
        deeplinkRouter.launch {
            fieldItemsFlow.await().forEach {
                if (it is ValidatedItem<*>) handleFieldChange(it)
            }
        }
        checkEditableFields()
        // Socket events are acted on only when the event's user is both the signed-in profile and
        // the user shown here, so this applies only to editing one's own profile.
        socketClient.listenOn(deeplinkRouter, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                if (event is UserEvent && event.trackable.id == profileRepository.currentValue().id && event.trackable.id == userId) {
                    handleUserEvent(event)
                }
            }
        })
    }

    private suspend fun changeAvatar(uri: Uri?, item: AvatarFieldItem) {
        // The status goes to LOADING before any network call; the old image is read from the
        // current user so it can be restored if the change fails.
        item.status.value = ResultStatus.LOADING
        val oldImage = userRepository.getCurrentUser()!!.thumbCircleAvatarImage()
        // A null uri means removing the avatar: the url is cleared at once and restored with an
        // error status if the delete returns an error.
        if (uri == null) {
            item.avatarImage.value = oldImage.updateUrl(url = null)
            val result = avatarService.deleteAvatar()
            if (result is Result.Success) {
                item.status.value = ResultStatus.SUCCESS
            }
            if (result is Result.Error) {
                messageChannel.emit(SnackbarAction(R.string.error_generic))
                item.status.value = ResultStatus.ERROR
                item.avatarImage.value = oldImage
            }
            return
        }
        // Resolving the file, compressing it (the original file is used when compression returns
        // null) and unwrapping the upload result all throw into `runCatching`, so any failure
        // takes the snackbar-and-restore path below.
        runCatching {
            FileStorage.resolveToFile(uri).getOrThrow().let { file ->
                avatarService.updateAvatar(
                    imageUploader.compressSmall(file) ?: file,
                ).unwrapOrThrow().data
            }
        }.apply {
            if (isSuccess) {
                item.status.value = ResultStatus.SUCCESS
                item.avatarImage.value = oldImage.updateUrl(url = getOrNull())
            }
            exceptionOrNull()?.also {
                messageChannel.emit(SnackbarAction(R.string.error_generic))
                item.status.value = ResultStatus.ERROR
                item.avatarImage.value = oldImage
            }
        }
    }

    private fun checkEditableFields() = deeplinkRouter.launch {
        // Without a loaded user or a company id on that user, the editable list stays empty and
        // every field remains read-only.
        val user = userFlow.await() ?: return@launch
        val userCompanyId = user.companyId ?: return@launch

        val profile = profileRepository.firstValue()
        val userCompany = localCache.firstValue()
        val companyOwnerId = userCompany.ownerId
        // Only admins or the user themselves can edit anything; e.g. an admin opening the company
        // owner's record gets no editable fields at all.
        if (profile.isAdmin || profile.id == userId) {
            // the company owner's fields stay read-only for everyone but the owner
            if (companyOwnerId == null || userId != companyOwnerId || profile.id == userId) {
                // GROUP_TAGS is editable whenever the checks above pass, the rest only within the
                // same company; the result then drops every type whose lowercase name is blocked,
                // e.g. a blocked value of "job_title" removes JOB_TITLE.
                editableFieldsFlow.value = buildList {
                    add(GROUP_TAGS)
                    if (profile.companyId != null && userCompanyId == profile.companyId) {
                        add(NAME)
                        add(LAST_NAME)
                        add(NICKNAME)
                        add(PHONE_NUMBER)
                        add(DEPARTMENT)
                        add(JOB_TITLE)
                        add(COMPANY_NAME)
                        // allow editing user custom fields only for the same company
                        add(CUSTOM)
                    }
                }.filter { it.name.lowercase() !in user.blockedFields }
            }
        }
    }

    private fun buildBlockedFieldsPrompt(
        user: User,
        properties: List<Property>
    ): PromptItem? {
        // Each blocked field string is matched against the lowercase name of a property's field
        // type; strings with no matching property are dropped, so fallback properties never appear
        // in the prompt.
        val blockedFields = user.blockedFields
            .mapNotNull { field -> properties.find { it.field.name.lowercase() == field } }

        val fieldsCount = blockedFields.size

        // Zero matches give no prompt and one match uses the single-field text; for three matches
        // named A, B and C, "A, B" and "C" are passed to the many-fields text.
        return when {
            fieldsCount == 0 -> null

            fieldsCount == 1 -> PromptItem(
                context.getString(
                    R.string.blocked_field_one,
                    blockedFields.first().name
                ),
                2,
            )

            else -> {
                val allButLastFields: String = blockedFields.dropLast(1)
                    .joinToString(", ") { it.name }
                val lastField = blockedFields.last().name

                val fields = context.getString(
                    R.string.blocked_fields_many,
                    allButLastFields,
                    lastField,
                )

                PromptItem(fields, 2)
            }

        }
    }

    private fun handleUserEvent(event: UserEvent) = deeplinkRouter.launch {
        val avatarItem =
            fieldItemsFlow.await().firstOrNull { it is AvatarFieldItem } as? AvatarFieldItem
        if (avatarItem != null) {
            // The avatar is replaced only when the event carries a different image, which avoids
            // re-emitting an equal value.
            if (avatarItem.avatarImage.value != event.trackable.thumbCircleAvatarImage())
                avatarItem.avatarImage.value =
                    event.trackable.thumbCircleAvatarImage()
        }
    }

    private fun saveUser(body: UserRequestBody) = deeplinkRouter.launchLocked(mutex) {
        // Calls run under `mutex` through `launchLocked`; the viewer's profile is read for each
        // save to pick the endpoint.
        val profile = profileRepository.firstValue()
        // Another user's record goes through `editById`; the viewer's own record goes through
        // `updateProfile`, and only a successful own-profile save refreshes tracking.
        val result = if (userId != profile.id)
            userRepository.editById(userId, body)
        else
            avatarService.updateProfile(body)

        // An IOException or a status code of 500 or above shows the generic dialog; any other
        // error is split per API error so each message lands on its field.
        when (result) {
            is Result.Success -> {
                if (userId == profile.id) {
                    TrackingHub.track(toTrackingUser(result.data))
                }
            }

            is Result.Error -> if (result.error is IOException || result.code >= 500) {
                messageChannel.emit(DefaultDialogAction)
            } else {
                for (apiError in result.apiErrors) {
                    when (apiError.code) {
                        "user.nickname" -> {
                            val error = apiError.message
                            // When the matching item is not in the list, `continue` moves on to
                            // the next API error instead of showing nothing for the remaining
                            // ones.
                            val item = (fieldItemsFlow.await().firstOrNull { it is SimpleFieldItem && it.property.field == NICKNAME }
                                ?: continue) as SimpleFieldItem

                            item.showError(error)
                        }

                        "user.department" -> {
                            val error = apiError.message
                            val item = (fieldItemsFlow.await().firstOrNull { it is SimpleFieldItem && it.property.field == DEPARTMENT }
                                ?: continue) as SimpleFieldItem

                            item.showError(error)
                        }

                        "user.name" -> {
                            val error = apiError.message
                            val item = (fieldItemsFlow.await().firstOrNull { it is FirstLastNameFieldItem }
                                ?: continue) as FirstLastNameFieldItem

                            item.setFirstNameError(error)
                        }

                        "user.last_name" -> {
                            val error = apiError.message
                            val item = (fieldItemsFlow.await().firstOrNull { it is FirstLastNameFieldItem }
                                ?: continue) as FirstLastNameFieldItem

                            item.setLastNameError(error)
                        }

                        "user.email" -> {
                            val error = apiError.message
                            val item = (fieldItemsFlow.await().firstOrNull { it is EmailFieldItem }
                                ?: continue) as EmailFieldItem

                            item.showError(error)
                        }

                        "user.phone" -> {
                            val error = apiError.message
                            val item = (fieldItemsFlow.await().firstOrNull { it is PhoneFieldItem }
                                ?: continue) as PhoneFieldItem

                            item.showError(error)
                        }

                        "property.value" -> {
                            // The payload must be a JSON object whose "id" decodes as a Long;
                            // otherwise, or when no `Listable` item has that property id, this
                            // error is skipped.
                            val propertyId = (apiError.jsonPayload as? JsonObject)?.get("id")
                                ?.let { createJson().decodeFromJsonElement(Long.serializer(), it) }
                                ?: continue
                            val error = apiError.message
                            val item =
                                (fieldItemsFlow.await().firstOrNull { it is Listable<*> && it.property.id == propertyId }
                                    ?: continue) as ValidatedItem<*>

                            item.showError(error)
                        }

                        else -> messageChannel.emit(SnackbarAction(message = apiError.message))
                    }
                }
            }

            else -> {
            }
        }
    }

    private fun updateAnalyticsUserData() {
        // Reads the current user on the IO dispatcher and sends it to tracking; a null user sends
        // nothing.
        deeplinkRouter.launch(Dispatchers.IO) {
            userRepository.getCurrentUser()?.let {
                TrackingHub.track(toTrackingUser(it))
            }
        }
    }

    /**
     * Each item gets one subscription tagged with the item itself; the type checks are tried in
     * order and the first match returns, so a type that matches an earlier check never reaches the
     * `Listable` branch.
     */
    @Suppress("UPPER_BOUND_VIOLATED")
    private fun handleFieldChange(item: ValidatedItem<*>) {
        if (item is SimpleFieldItem) {
            item.valueFlow.launchTaggedIn(item, deeplinkRouter) {
                // NICKNAME, DEPARTMENT and JOB_TITLE map to top-level request fields; any other
                // simple field, such as COMPANY_NAME, is sent as a property request keyed by its
                // property id.
                saveUser(
                    when (item.property.field) {
                        NICKNAME -> UserRequestBody(nickname = it)
                        DEPARTMENT -> UserRequestBody(department = it)
                        JOB_TITLE -> UserRequestBody(title = it)
                        else -> UserRequestBody(
                            properties = listOf(
                                PropertyRequest(
                                    item.property.id,
                                    it
                                )
                            )
                        )
                    }
                )
            }
            return
        }

        if (item is EmailFieldItem) {
            item.valueFlow.launchTaggedIn(item, deeplinkRouter) {
                // `join` waits for the save coroutine to finish, so the analytics refresh starts
                // only after the email save has completed.
                saveUser(UserRequestBody(email = it)).join()
                updateAnalyticsUserData()
            }
            return
        }

        if (item is PhoneFieldItem) {
            item.valueFlow.launchTaggedIn(item, deeplinkRouter) {
                saveUser(UserRequestBody(phoneNumber = it))
            }
            return
        }

        if (item is FirstLastNameFieldItem) {
            item.changes.launchTaggedIn(item, deeplinkRouter) {
                saveUser(
                    UserRequestBody(
                        name = it.first,
                        lastName = it.second,
                    )
                )
            }
            return
        }

        if (item is AvatarFieldItem) {
            item.valueFlow.launchTaggedIn(item, deeplinkRouter) {
                changeAvatar(it, item)
            }
            return
        }

        // Among `Listable` items only CUSTOM fields are saved, each as a single property request
        // carrying the new value.
        if (item is Listable<*>) {
            when (item.property.field) {
                CUSTOM -> item.valueFlow.launchTaggedIn(item, deeplinkRouter, false) {
                    saveUser(
                        UserRequestBody(
                            properties = listOf(
                                PropertyRequest(
                                    id = item.property.id,
                                    value = it
                                )
                            )
                        )
                    )
                }

                else -> {}
            }
        }
    }
}
