/*
 * Deeplink with no data that can travel in a Parcel. It writes a single int, and the creator reads
 * that int back before returning a new, empty instance. forEach passes only this object to the
 * block.
 */
package app.parcel3

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class UnitParcelable : Parcelable, Deeplink {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun forEach(block: (Deeplink) -> Unit) = block(this)

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<UnitParcelable> {
            override fun createFromParcel(parcel: Parcel): UnitParcelable {
                // This read must stay paired with the single write so the parcel position stays in
                // step for whatever follows.
                parcel.readInt()
                return UnitParcelable()
            }

            override fun newArray(size: Int): Array<UnitParcelable?> {
                return arrayOfNulls(size)
            }
        }

    }

}
