/*
 * Wraps a single user id as an attachment target; only the id is parcelled, and the selected key
 * comes from a constant field rather than the parcel.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable

class UserIdEntity(val userId: Long) : AttachmentEntity {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
    }

    // Always empty and therefore not written to the parcel.
    private val selectedKey = ""

    override val initiallySelectedKey: String
        get() = selectedKey

    companion object CREATOR : Parcelable.Creator<UserIdEntity> {
        override fun createFromParcel(parcel: Parcel): UserIdEntity {
            // Reads back the single long written by writeToParcel.
            return UserIdEntity(parcel.readLong())
        }

        override fun newArray(size: Int): Array<UserIdEntity?> {
            return arrayOfNulls(size)
        }
    }
}
