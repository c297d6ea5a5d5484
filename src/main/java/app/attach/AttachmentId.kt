/*
 * Wraps a Long attachment id as a Deeplink that Android can parcel, and the parcel carries only
 * that one long value.
 */
package app.attach

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class AttachmentId(val id: Long)  : Deeplink, Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
    }

    class AttachmentIdCreator : Parcelable.Creator<AttachmentId> {
        /**
         * Reads back the single long that writeToParcel wrote, so both sides must change together.
         */
        override fun createFromParcel(parcel: Parcel): AttachmentId = AttachmentId(parcel.readLong())
        override fun newArray(size: Int): Array<AttachmentId?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttachmentId> = AttachmentIdCreator()
    }

}
