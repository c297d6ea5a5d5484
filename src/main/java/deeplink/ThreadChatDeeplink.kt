/*
 * Describes a deeplink into a thread chat by thread, thread message, chat and parent chat ids,
 * plus optional shared text and URIs, a scope id and two behaviour flags. An instance can be built
 * directly with named arguments, from a Thread, or rebuilt from a Parcel by CREATOR. writeToParcel
 * and createFromParcel share one fixed field order, so the two must change together. Construction
 * never fails: the init block only logs a DEBUG message when both thread ids are undefined.
 */
package deeplink

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.phone.isLongDefined
import app.phone.isLongUndefined
import com.belbero.model.thread.Thread
import logging.LogLevel
import logging.LoggerHolder
import logging.tagOf
import java.util.UUID

/**
 * Ids default to -1L and initialMessageId to Long.MIN_VALUE. Unless a scopeUuid is passed, each
 * instance gets a new random UUID, so two deeplinks with the same ids are not equal as data class
 * values.
 */
data class ThreadChatDeeplink(
    val threadId: Long = -1L,
    val threadMessageId: Long = -1L,
    val chatId: Long = -1L,
    val parentChatId: Long = -1L,
    override val initialMessageId: Long = Long.MIN_VALUE,
    override val sharedText: String? = null,
    override val sharedUris: List<Uri>? = null,
    override val scopeUuid: String = UUID.randomUUID().toString(),
    override val focusInput: Boolean = false,
    override val dropHistory: Boolean = false,
) : Deeplink, Parcelable {

    init {
        // This is only a log message; the object is still built and used as usual.
        if (threadMessageId.isLongUndefined() && threadId.isLongUndefined()) {
            // The message ends with the current call stack, one frame per line with a tab and
            // "at", which shows where the deeplink without ids was created.
            val message =
                "ThreadChatDeeplink не имеет ни threadId, ни threadMessageId ${java.lang.Thread.currentThread().stackTrace.joinToString("\n") { "\tat $it" }}"
            val level = LogLevel.DEBUG
            val tag = tagOf(this)
            // The logger filter decides whether DEBUG output for this class's tag is written at
            // all.
            if (LoggerHolder.filter.isLoggable(level, tag)) {
                LoggerHolder.writer.log(level, tag, message.trimIndent())
            }
        }
    }

    /**
     * The thread's messageChatId becomes parentChatId. The initial message is left at
     * Long.MIN_VALUE, and the other fields keep their defaults, including a new scopeUuid.
     */
    constructor(thread: Thread) : this(
        threadId = thread.id,
        threadMessageId = thread.messageId,
        chatId = thread.chatId,
        parentChatId = thread.messageChatId,
        initialMessageId = Long.MIN_VALUE,
    )

    // Only the thread message is known, without the thread and chat ids.
    val isThreadMessageOnly: Boolean
        get() = threadMessageId.isLongDefined() && threadId.isLongUndefined() && chatId.isLongUndefined()

    /**
     * Runs the block exactly once, with this deeplink as its receiver.
     */
    override fun forEach(block: app.deeplink.Deeplink.() -> Unit) {
        apply(block)
    }

    override fun describeContents() = 0

    /**
     * Every field written here is read back in createFromParcel in the same order. Inserting a
     * field in only one of the two places shifts every read after it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(threadId)
        dest.writeLong(threadMessageId)
        dest.writeLong(chatId)
        dest.writeLong(parentChatId)
        dest.writeLong(initialMessageId)
        dest.writeString(sharedText)
        // A flag of 1 is followed by the count and each Uri, so two URIs give 1, 2, uri, uri. Null
        // writes a single 0, which keeps a null list distinct from an empty one.
        if (sharedUris != null) {
            dest.writeInt(1)
            dest.writeInt(sharedUris.size)
            for (sharedUri in sharedUris) {
                dest.writeParcelable(sharedUri, flags)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(scopeUuid)
        // Booleans travel as ints, 1 for true and 0 for false.
        dest.writeInt(if (focusInput) 1 else 0)
        dest.writeInt(if (dropHistory) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ThreadChatDeeplink> {
        override fun createFromParcel(parcel: Parcel): ThreadChatDeeplink {
            val threadId = parcel.readLong()
            val threadMessageId = parcel.readLong()
            val chatId = parcel.readLong()
            val parentChatId = parcel.readLong()
            val initialMessageId = parcel.readLong()
            val sharedText = parcel.readString()
            @Suppress("UNCHECKED_CAST")
            val sharedUris = if (parcel.readInt() == 0) {
                null
            } else {
                val count = parcel.readInt()
                val result = ArrayList<Uri?>(count)
                repeat(count) {
                    // Each Uri is read with this class's class loader.
                    result.add(parcel.readParcelable(ThreadChatDeeplink::class.java.classLoader))
                }
                // The list is cast to List<Uri> without checking its elements.
                result as List<Uri>
            }
            // writeToParcel always writes a scopeUuid, so this non-null assertion holds only for
            // parcels produced by that method.
            val scopeUuid = parcel.readString()!!
            // Any nonzero int reads as true.
            val focusInput = parcel.readInt() != 0
            val dropHistory = parcel.readInt() != 0
            return ThreadChatDeeplink(
                threadId = threadId,
                threadMessageId = threadMessageId,
                chatId = chatId,
                parentChatId = parentChatId,
                initialMessageId = initialMessageId,
                sharedText = sharedText,
                sharedUris = sharedUris,
                scopeUuid = scopeUuid,
                focusInput = focusInput,
                dropHistory = dropHistory,
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ThreadChatDeeplink>(size)
    }
}
