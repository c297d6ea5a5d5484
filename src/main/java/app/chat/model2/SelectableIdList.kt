/*
 * Holds a property id, an entity id, a counted list of ids and a showSelected flag as a Deeplink
 * stored in an Android Parcel. A parcel has no field names, so createFromParcel must read the
 * fields in exactly the order writeToParcel writes them, with the flag last.
 */
package app.chat.model2

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class SelectableIdList(
    val propertyId: String,
    val entityId: Long,
    val initialIds: List<Long>,
    val showSelected: Boolean = false
) : Deeplink {

    override fun forEach(l: (Deeplink) -> Unit) = l(this)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(propertyId)
        dest.writeLong(entityId)
        dest.writeInt(initialIds.size)
        initialIds.forEach {
            dest.writeLong(it)
        }
        // The flag is stored as an int, 1 for true and 0 for false. The reader treats any non-zero
        // value as true, so this field must stay after the id list.
        dest.writeInt(if (showSelected) 1 else 0)
    }

    class Creator : Parcelable.Creator<SelectableIdList> {
        override fun createFromParcel(parcel: Parcel): SelectableIdList {
            val propertyId = parcel.readString()!!
            val entityId = parcel.readLong()
            val size = parcel.readInt()
            val initialIds = List(size) {
                parcel.readLong()
            }
            val showSelected = parcel.readInt() != 0
            return SelectableIdList(propertyId, entityId, initialIds, showSelected)
        }

        override fun newArray(size: Int) = arrayOfNulls<SelectableIdList>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
