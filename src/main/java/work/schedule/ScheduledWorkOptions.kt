/*
 * Carries a single scheduled flag as a Parcelable Deeplink, writing it to a Parcel as the int 1 or
 * 0 and reading any nonzero int back as true. CREATOR is the static field Android reads to rebuild
 * instances from a Parcel.
 */
package work.schedule

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class ScheduledWorkOptions(val isScheduled: Boolean = false) : Deeplink {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isScheduled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ScheduledWorkOptions> = ScheduledWorkOptionsCreator()
    }

    class ScheduledWorkOptionsCreator : Parcelable.Creator<ScheduledWorkOptions> {
        override fun createFromParcel(parcel: Parcel): ScheduledWorkOptions {
            return ScheduledWorkOptions(parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ScheduledWorkOptions?> {
            return arrayOfNulls(size)
        }
    }
}
