/*
 * Lets any AttachmentEntity serve as a Deeplink by nesting it with writeParcelable, which stores
 * its class name so reading rebuilds the same subtype.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class EntityWrapper(
    val entity: AttachmentEntity
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(entity, flags)
    }

    companion object CREATOR : Parcelable.Creator<EntityWrapper> {
        override fun createFromParcel(parcel: Parcel): EntityWrapper {
            // A null nested entry throws through the !! unwrap.
            return EntityWrapper(
                entity = parcel.readParcelable(EntityWrapper::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<EntityWrapper?> {
            return arrayOfNulls(size)
        }
    }
}
