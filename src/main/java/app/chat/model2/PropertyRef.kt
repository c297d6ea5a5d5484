/*
 * Wraps one property id as a Deeplink that goes through an Android Parcel as a single string.
 * forEach passes only this object to the callback, and CREATOR rebuilds it by reading that string
 * back.
 */
package app.chat.model2

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class PropertyRef(
    val propertyId: String
) : Deeplink {

    override fun forEach(l: (Deeplink) -> Unit) = l(this)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(propertyId)
    }

    class Creator : Parcelable.Creator<PropertyRef> {
        override fun createFromParcel(parcel: Parcel) = PropertyRef(
            parcel.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<PropertyRef>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
