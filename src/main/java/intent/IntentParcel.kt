/*
 * Wraps an Intent as a Deeplink that can go through a Parcel. writeToParcel stores only the
 * wrapped Intent, and the CREATOR's IntentCreator reads it back with this class's class loader to
 * rebuild the wrapper.
 */
package intent

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class IntentParcel(@JvmField val intent: Intent) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intent, flags)
    }

    class IntentCreator : Parcelable.Creator<IntentParcel> {

        override fun createFromParcel(parcel: Parcel): IntentParcel {
            // The !! throws a NullPointerException if the parcel held a null Intent.
            return IntentParcel(parcel.readParcelable(IntentParcel::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<IntentParcel?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<IntentParcel> = IntentCreator()

    }
}
