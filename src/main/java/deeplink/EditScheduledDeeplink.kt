/*
 * Parcelable request to edit a scheduled draft, turned into a thread or plain chat deeplink and
 * matched against one by id.
 */
package deeplink

import android.os.Parcel
import android.os.Parcelable
import app.phone.isLongDefined

data class EditScheduledDeeplink internal constructor(
    val draftId: Long,
    val chatId: Long,
    val threadMessageId: Long
) : app.deeplink.Deeplink {

    /**
     * A thread id that passes isLongDefined wins; otherwise the chat opens with its input focused.
     */
    fun toDeeplink(): Deeplink = when {
        threadMessageId.isLongDefined() -> ThreadChatDeeplink(threadMessageId = threadMessageId)

        else -> PlainChatDeeplink(chatId = chatId, focusInput = true)
    }

    /**
     * Compares only the id the subtype carries; the when has no else, so a new Deeplink subtype
     * needs a branch here.
     */
    fun matches(messengerDeeplink: Deeplink) = when (messengerDeeplink) {
        is PlainChatDeeplink -> messengerDeeplink.chatId == chatId

        is ThreadChatDeeplink -> {
            messengerDeeplink.threadMessageId == threadMessageId
        }
    }

    override fun describeContents() = 0

    /**
     * The order draftId, chatId, threadMessageId must match the creator's positional reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeLong(draftId)
        writeLong(chatId)
        writeLong(threadMessageId)
    }

    class EditDeeplinkCreator : Parcelable.Creator<EditScheduledDeeplink> {

        override fun createFromParcel(parcel: Parcel) =
            EditScheduledDeeplink(parcel.readLong(), parcel.readLong(), parcel.readLong())

        override fun newArray(size: Int) = arrayOfNulls<EditScheduledDeeplink>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditScheduledDeeplink> = EditDeeplinkCreator()
    }
}
