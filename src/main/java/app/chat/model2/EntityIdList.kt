/*
 * Carries a property id, an entity id and a list of ids as a Deeplink that can be written to and
 * rebuilt from an Android Parcel. writeToParcel and Creator.createFromParcel must use the same
 * field order: string, long, an int count, then that many longs.
 */
package app.chat.model2

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class EntityIdList(
    val propertyId: String,
    val entityId: Long,
    val initialIds: List<Long>
) : Deeplink {

    override fun forEach(l: (Deeplink) -> Unit) = l(this)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(propertyId)
        dest.writeLong(entityId)
        // The count goes before the ids so the reader knows how many longs to consume. For
        // example, three ids write 3 and then three longs.
        dest.writeInt(initialIds.size)
        initialIds.forEach {
            dest.writeLong(it)
        }
    }

    class Creator : Parcelable.Creator<EntityIdList> {
        override fun createFromParcel(parcel: Parcel): EntityIdList {
            val propertyId = parcel.readString()!!
            val entityId = parcel.readLong()
            val size = parcel.readInt()
            val initialIds = List(size) {
                parcel.readLong()
            }
            return EntityIdList(propertyId, entityId, initialIds)
        }

        override fun newArray(size: Int) = arrayOfNulls<EntityIdList>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
