/*
 * Parcelable key carrying a numeric id and an editable flag, usable wherever a Deeplink is
 * expected.
 */
package app.select.key

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class SelectionKey(val id: Long, val isEditable: Boolean) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // The Boolean is stored as an Int, and createFromParcel reads id then flag in this same
        // order; true is written as 1 and reads back as true through != 0.
        dest.writeInt(if (isEditable) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SelectionKey> = SelectionKeyCreator()
    }

    class SelectionKeyCreator : Parcelable.Creator<SelectionKey> {
        override fun createFromParcel(parcel: Parcel): SelectionKey {
            return SelectionKey(
                id = parcel.readLong(),
                isEditable = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SelectionKey?> {
            return arrayOfNulls(size)
        }
    }
}
