/*
 * A singleton that is both a Deeplink and Parcelable. Writing stores one int, 1, and reading
 * consumes one int and hands back the same object.
 */
package parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

object UnitParcelable : Deeplink, Parcelable {

    class UnitCreator : Parcelable.Creator<UnitParcelable> {
        override fun createFromParcel(parcel: Parcel): UnitParcelable {
            // This read keeps the parcel position in step with writeToParcel. The value read is
            // ignored.
            parcel.readInt()
            return UnitParcelable
        }

        override fun newArray(size: Int): Array<UnitParcelable?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<UnitParcelable> = UnitCreator()
}
