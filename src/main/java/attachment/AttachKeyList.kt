/*
 * Carries a list of string keys plus the key to select first, and passes both through a Parcel as
 * a string list followed by one string.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable

class AttachKeyList(
    val attachKeys: List<String>,
    override val initiallySelectedKey: String
) : AttachmentEntity {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeStringList(attachKeys)
            writeString(initiallySelectedKey)
        }
    }

    companion object CREATOR : Parcelable.Creator<AttachKeyList> {
        /**
         * Both values are unwrapped with !!, so a parcel holding null for either one throws
         * instead of building an instance.
         */
        override fun createFromParcel(parcel: Parcel): AttachKeyList {
            return AttachKeyList(
                attachKeys = parcel.createStringArrayList()!!,
                initiallySelectedKey = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AttachKeyList?> {
            return arrayOfNulls(size)
        }
    }
}
