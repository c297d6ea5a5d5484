/*
 * Carries an optional ItemCategory as a parcelable Deeplink. It writes an int presence flag and,
 * only when a category is set, follows it with the category's enum name.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class InitialRoute(val initialRoute: ItemCategory? = null) : Deeplink {

    class InitialRouteCreator : Parcelable.Creator<InitialRoute> {
        override fun createFromParcel(parcel: Parcel): InitialRoute {
            return InitialRoute(
                initialRoute = when (parcel.readInt()) {
                    0 -> null
                    else -> ItemCategory.valueOf(parcel.readString()!!)
                }
            )
        }

        override fun newArray(size: Int): Array<InitialRoute?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag marks whether a name follows, since writeToParcel never writes a name for null.
        if (initialRoute == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(initialRoute.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InitialRoute> = InitialRouteCreator()
    }
}
