package searchdeeplink

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

/** Opens the global search (app.di8's navigator pushes Dc.SearchScreen); it carries nothing. */
object EmptyDeeplink : Deeplink, Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // One placeholder int, read back by the creator.
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<EmptyDeeplink> = object : Parcelable.Creator<EmptyDeeplink> {
        override fun createFromParcel(parcel: Parcel): EmptyDeeplink {
            parcel.readInt()
            return EmptyDeeplink
        }

        override fun newArray(size: Int): Array<EmptyDeeplink?> = arrayOfNulls(size)
    }
}
