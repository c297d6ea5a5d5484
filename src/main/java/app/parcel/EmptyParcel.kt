/*
 * A Deeplink with no payload, passed through a Parcel as the single EmptyParcel instance.
 * writeToParcel writes one placeholder int, and EmptyCreator reads it back and discards it.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

internal object EmptyParcel : Deeplink, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR = EmptyCreator()

    class EmptyCreator : Parcelable.Creator<EmptyParcel> {

        override fun createFromParcel(parcel: Parcel): EmptyParcel {
            // Reads the int that writeToParcel wrote, which keeps any later reads from the same
            // parcel in line.
            parcel.readInt()
            return EmptyParcel
        }

        override fun newArray(size: Int) = arrayOfNulls<EmptyParcel>(size)
    }
}
