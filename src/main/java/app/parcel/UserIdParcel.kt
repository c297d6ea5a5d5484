/*
 * A Deeplink that carries one user id through a Parcel. writeToParcel stores the id as a single
 * long, and UserIdCreator reads that long back into a new instance. Android finds the creator
 * through the companion CREATOR field.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

internal class UserIdParcel(val userId: Long) : Deeplink, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
    }

    companion object {
        @JvmField
        val CREATOR = UserIdCreator()
    }

    class UserIdCreator : Parcelable.Creator<UserIdParcel> {

        override fun createFromParcel(parcel: Parcel) = UserIdParcel(parcel.readLong())

        override fun newArray(size: Int) = arrayOfNulls<UserIdParcel>(size)
    }
}
