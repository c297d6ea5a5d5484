/*
 * Carries one boolean deeplink flag through an Android Parcel. writeToParcel stores it as an int,
 * and the CREATOR companion reads it back.
 */
package app.deeplink.parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class AddAccountParcel(
    @JvmField val addAccount: Boolean = false,
) : Deeplink,
    Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ): Unit {
        // True is written as 1 and false as 0. When reading, any nonzero int counts as true.
        dest.writeInt(if (addAccount) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<AddAccountParcel> {
        override fun createFromParcel(parcel: Parcel): AddAccountParcel = AddAccountParcel(parcel.readInt() != 0)

        override fun newArray(size: Int): Array<AddAccountParcel?> = arrayOfNulls(size)
    }
}
