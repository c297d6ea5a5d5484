/*
 * Holds a user id as a Parcelable Deeplink. The id is stored as one long, and UserKeyCreator
 * rebuilds a fresh UserKeyParcel from that same long. The companion @JvmField CREATOR gives Parcel
 * its static creator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

internal class UserKeyParcel(val userId: Long) : Deeplink, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
    }

    companion object {
        @JvmField
        val CREATOR = UserKeyCreator()
    }

    class UserKeyCreator : Parcelable.Creator<UserKeyParcel> {

        override fun createFromParcel(parcel: Parcel) = UserKeyParcel(parcel.readLong())

        override fun newArray(size: Int) = arrayOfNulls<UserKeyParcel>(size)
    }
}
