/*
 * Marks a deeplink that carries no data but can still pass through a Parcel. It writes one int and
 * reads it back, and then builds a fresh instance; CREATOR is what Android's Parcel reader looks
 * up.
 */
package app.parcel4

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class ParcelableUnit : Deeplink {

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int
    ) {
        dest.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableUnit> = ParcelableUnitCreator()

    }

    class ParcelableUnitCreator : Parcelable.Creator<ParcelableUnit> {

        override fun createFromParcel(parcel: Parcel): ParcelableUnit {
            // The int is read and dropped so the parcel cursor stays in step with the single
            // writeInt in writeToParcel.
            parcel.readInt()
            return ParcelableUnit()
        }

        override fun newArray(size: Int): Array<ParcelableUnit?> {
            return arrayOfNulls(size)
        }

    }

}
