/*
 * A singleton Deeplink carrying no data, parceled as one placeholder int so the creator always
 * hands back the same instance.
 */
package app.model.parcel

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import app.deeplink.Deeplink

object EmptyParcelable : Deeplink, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads and discards this int, keeping reads and writes balanced.
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR: Creator<EmptyParcelable> = EmptyCreator()

    class EmptyCreator : Creator<EmptyParcelable> {

        override fun createFromParcel(parcel: Parcel): EmptyParcelable {
            parcel.readInt()
            return EmptyParcelable
        }

        override fun newArray(size: Int): Array<EmptyParcelable?> {
            return arrayOfNulls(size)
        }

    }

}
