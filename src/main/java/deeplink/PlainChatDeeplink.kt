/*
 * Parcelable deeplink into one chat that can carry shared text or URIs and view flags;
 * writeToParcel and createFromParcel share one positional layout, so a field added to one side
 * must be added to the other at the same spot.
 */
package deeplink

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Each new instance gets a fresh random scopeUuid by default, and data-class equality includes it,
 * so two links to the same chat built separately are unequal; copy keeps the existing one.
 */
data class PlainChatDeeplink(
    val chatId: Long,
    override val initialMessageId: Long = Long.MIN_VALUE,
    override val sharedText: String? = null,
    override val sharedUris: List<Uri>? = null,
    override val scopeUuid: String = UUID.randomUUID().toString(),
    override val focusInput: Boolean = false,
    override val dropHistory: Boolean = false
) : Deeplink {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeLong(chatId)
        writeLong(initialMessageId)
        writeString(sharedText)

        val uris = sharedUris
        // The list is written as a presence flag, then count and each URI, so an empty list (1, 0)
        // reads back empty, not null.
        if (uris == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(uris.size)

            uris.forEach {
                writeParcelable(it, flags)
            }
        }

        writeString(scopeUuid)

        // Booleans go as ints; the reader treats any nonzero as true.
        writeInt(if (focusInput) 1 else 0)

        writeInt(if (dropHistory) 1 else 0)
    }

    class PlainChatDeeplinkCreator : Parcelable.Creator<PlainChatDeeplink> {

        override fun createFromParcel(parcel: Parcel): PlainChatDeeplink {
            val chatId = parcel.readLong()
            val initialMessageId = parcel.readLong()
            val sharedText = parcel.readString()

            // A leading 0 marks a missing list.
            val sharedUris = if (parcel.readInt() == 0) {
                null
            } else {
                val count = parcel.readInt()
                val uris = ArrayList<Uri>(count)
                var index = 0
                while (index != count) {
                    uris.add(parcel.readParcelable(PlainChatDeeplink::class.java.classLoader)!!)
                    index++
                }
                uris
            }

            val scopeUuid = parcel.readString()!!
            val focusInput = parcel.readInt() != 0
            val dropHistory = parcel.readInt() != 0

            return PlainChatDeeplink(
                chatId, initialMessageId, sharedText, sharedUris, scopeUuid, focusInput, dropHistory
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<PlainChatDeeplink>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlainChatDeeplink> = PlainChatDeeplinkCreator()
    }
}
