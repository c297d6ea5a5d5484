package gallery

import app.attachment.AttachTask
import app.attachment.getPreviewImage
import app.cache2.StringKeyCache
import app.di5.UserRepository
import app.listcontroller.FlowDataSource
import app.listcontroller.LockState
import app.repository.MessageRepository
import attachment.AttachKeyList
import attachment.AttachmentRef
import attachment.ChatIdEntity
import attachment.EntityWrapper
import attachment.ImageListEntity
import attachment.UserIdEntity
import com.belbero.model.Direction
import com.belbero.repository.chat.ChatRepository
import com.belbero.model.attachment.AttachWithText
import com.belbero.model.images.preset.AttachImage
import datapoint.Result
import kotlinx.coroutines.Job
import org.joda.time.format.DateTimeFormat
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * The images the gallery pages through, newest first, for the entity of its deeplink: a chat's
 * avatar, the images around one attachment of a chat (paged from the server, older ones at the
 * end and newer ones at the start), a user's avatar, the attach tasks of a key list, or a list of
 * image URLs. Paging waits until the page of the initially selected image is shown
 * ([unlockIfIdle]), so the pager does not load away from it before it is there.
 */
class GalleryDataSource(
    private val deeplink: EntityWrapper,
    parentJob: Job,
) : FlowDataSource<GalleryImage>(parentJob = parentJob) {

    private val messageRepository: MessageRepository by inject()
    private val userRepository: UserRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val attachTasks: StringKeyCache<AttachTask> by inject(named(AttachTask::class.qualifiedName ?: ""))

    private val dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm")

    /**
     * Lets paging go on once no page is loading and it was held for the initial image.
     */
    fun unlockIfIdle() {
        if (mutex.isLocked) return
        if (startState.isLocked()) startState.updateState(LockState.UNLOCKED)
        if (endState.isLocked()) endState.updateState(LockState.UNLOCKED)
    }

    override fun startLoader(): Job = loadOperation(createLockContext()) {
        val entity = deeplink.entity
        val loaded: List<GalleryImage>? = when (entity) {
            is ChatIdEntity -> loadChatAvatar(entity.chatId)
            is AttachmentRef -> loadChatImages(entity.chatId, Direction.AROUND, entity.attachmentId)
            is UserIdEntity -> loadUserAvatar(entity.userId)
            is AttachKeyList -> loadTasks(entity.attachKeys)
            is ImageListEntity -> entity.images.mapIndexed { index, item ->
                val image = AttachImage(url = item.imageUrl, key = item.imageUrl, hash = null, requiresAuth = false)
                GalleryImage(index.toLong(), image, image, "list", index, item.title, item.subtitle, item.description)
            }
            else -> emptyList()
        }
        replaceItems(loaded.orEmpty())
        val pages = entity is AttachmentRef
        // A chat's full page means more may come; with an initially selected image paging stays
        // locked until it is shown (unlockIfIdle), without one it may start at once.
        if (entity.initiallySelectedKey.isNotEmpty()) {
            if (pages && loaded != null) lockUntilAdded(1) else lockAlways()
        } else {
            setPredicate { _, after -> pages && loaded != null && after.size >= pageSize }
        }
    }

    override fun onEnd(): Job = loadOperation(videoRoomFlow()) {
        val last = items.lastOrNull() ?: return@loadOperation lockAlways()
        val page = loadChatImages(chatId() ?: return@loadOperation lockAlways(), Direction.EARLY, last.attachId)
        addOperation(page.orEmpty())
        setPredicate { _, _ -> page != null && page.size >= pageSize }
    }

    override fun onStart(): Job = loadOperation(usersFlow()) {
        val first = items.firstOrNull() ?: return@loadOperation lockAlways()
        val page = loadChatImages(chatId() ?: return@loadOperation lockAlways(), Direction.LATER, first.attachId)
        addOperation(page.orEmpty(), 0)
        setPredicate { _, _ -> page != null && page.size >= pageSize }
    }

    private fun chatId(): Long? = when (val entity = deeplink.entity) {
        is ChatIdEntity -> entity.chatId
        is AttachmentRef -> entity.chatId
        else -> null
    }

    /**
     * One page of a chat's images, newest first; null when the server fails.
     */
    private suspend fun loadChatImages(chatId: Long, direction: Direction, imageId: Long): List<GalleryImage>? {
        val name = when (direction) {
            Direction.EARLY -> "early"
            Direction.LATER -> "later"
            Direction.AROUND -> "around"
        }
        val result = messageRepository.getImageAttachments(chatId, name, pageSize, imageId)
        return (result as? Result.Success)?.value?.let(::toGalleryImages)
    }

    private fun toGalleryImages(list: List<AttachWithText>): List<GalleryImage> {
        // Images of one message form the carousel; each knows its place among them.
        val positions = mutableMapOf<Long, Int>()
        return list.reversed().map { item ->
            val attach = item.attach
            val index = positions[attach.messageId] ?: 0
            positions[attach.messageId] = index + 1
            GalleryImage(
                attachId = attach.id,
                image = attach.getAttachImage(),
                carouselImage = attach.getThumbImage(),
                entityToken = attach.messageId.toString(),
                indexInEntity = index,
                title = userRepository.findUser(attach.userId)?.name?.takeIf { it.isNotBlank() } ?: attach.name,
                subtitle = dateFormat.print(attach.createdAt),
                description = item.text?.takeIf { it.isNotBlank() },
            )
        }.reversed()
    }

    private suspend fun loadUserAvatar(userId: Long): List<GalleryImage>? {
        val user = (userRepository.fetchUserByIdOrLoad(userId) as? Result.Success)?.value ?: return null
        val avatar = user.avatarImage()
        // A user without a photo has nothing to show.
        if (avatar.uri == null) return emptyList()
        return listOf(GalleryImage(userId, avatar, user.thumbAvatarImage(), "user", 0, user.name.orEmpty()))
    }

    /**
     * The picture a chat's avatar shows: a direct chat's person's, else the chat's own.
     */
    private suspend fun loadChatAvatar(chatId: Long): List<GalleryImage>? {
        val chat = (chatRepository.fetchOrLoadById(chatId) as? Result.Success)?.value ?: return null
        chat.interlocutorId?.let { return loadUserAvatar(it) }
        val avatar = chat.avatarImage()
        if (avatar.uri == null) return emptyList()
        return listOf(GalleryImage(chatId, avatar, chat.thumbAvatarImage(), "chat", 0, chat.name))
    }

    private fun loadTasks(keys: List<String>): List<GalleryImage> =
        keys.mapNotNull { key -> attachTasks[key] }.filter { it.isReady }.mapIndexed { index, task ->
            val image = task.state.value.getPreviewImage(task.key)
            GalleryImage(index.toLong(), image, image, "tasks", index, task.data.value.name)
        }
}
