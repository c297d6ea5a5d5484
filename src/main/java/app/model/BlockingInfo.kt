/*
 * Makes a Blocking value parcelable as a Deeplink by writing only its enum name and rebuilding it
 * from that name through CREATOR.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink
import com.belbero.model.bootstrap.Blocking

/**
 * Wrapper for work with the [Blocking].
 *
 * @property blocking Kind of blocking in the App
 * */
class BlockingInfo(val blocking: Blocking = Blocking.USER_BLOCKED_401) : Deeplink {

    class BlockingCreator : Parcelable.Creator<BlockingInfo> {
        override fun createFromParcel(parcel: Parcel): BlockingInfo {
            // Must mirror writeToParcel; a null string fails at !! and an unknown name makes
            // valueOf throw.
            return BlockingInfo(blocking = Blocking.valueOf(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<BlockingInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(blocking.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockingInfo> = BlockingCreator()
    }
}
