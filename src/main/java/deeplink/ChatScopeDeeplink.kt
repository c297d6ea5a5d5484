/*
 * Parcelable deeplink pairing a chat id with a scope UUID, written and read back in that order.
 */
package deeplink

import android.os.Parcel
import android.os.Parcelable

class ChatScopeDeeplink(
    @JvmField val chatId: Long,
    @JvmField val scopeUuid: String
) : app.deeplink.Deeplink {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeLong(chatId)
        writeString(scopeUuid)
    }

    class ChatScopeDeeplinkCreator : Parcelable.Creator<ChatScopeDeeplink> {

        /**
         * A null scope string from the parcel throws on the non-null assertion.
         */
        override fun createFromParcel(parcel: Parcel) =
            ChatScopeDeeplink(parcel.readLong(), parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<ChatScopeDeeplink>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatScopeDeeplink> = ChatScopeDeeplinkCreator()
    }
}
