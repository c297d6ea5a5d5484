/*
 * A Parcelable deeplink that carries no data: it writes one marker int and reads it back, and each
 * read produces a fresh instance.
 */
package app.parcel5

import android.os.Parcelable
import app.deeplink.Deeplink

class EmptyParcelable : Deeplink {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class EmptyParcelableCreator : Parcelable.Creator<EmptyParcelable> {

        override fun createFromParcel(parcel: android.os.Parcel): EmptyParcelable {
            // The marker is read only to consume it, and its value is ignored.
            parcel.readInt()
            return EmptyParcelable()
        }

        override fun newArray(size: Int): Array<EmptyParcelable?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyParcelable> = EmptyParcelableCreator()
    }
}
