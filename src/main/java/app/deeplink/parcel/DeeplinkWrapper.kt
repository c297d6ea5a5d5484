/*
 * Wraps another Deeplink so it can travel inside a Parcel as a nested parcelable. The CREATOR
 * companion restores it.
 */
package app.deeplink.parcel

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class DeeplinkWrapper(
    val wrappedDeeplink: Deeplink,
) : Deeplink,
    Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ): Unit {
        dest.writeParcelable(wrappedDeeplink, flags)
    }

    companion object CREATOR : Parcelable.Creator<DeeplinkWrapper> {
        /**
         * The class loader of DeeplinkWrapper is used to find the nested class. The !! throws if
         * the parcel held null in that slot.
         */
        override fun createFromParcel(parcel: Parcel): DeeplinkWrapper =
            DeeplinkWrapper(parcel.readParcelable<Deeplink>(DeeplinkWrapper::class.java.classLoader)!!)

        override fun newArray(size: Int): Array<DeeplinkWrapper?> = arrayOfNulls(size)
    }
}
