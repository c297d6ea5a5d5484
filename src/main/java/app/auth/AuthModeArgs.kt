/*
 * Carries one AuthMode as a parcelable deeplink argument. The mode is written as its enum name and
 * read back with valueOf, so a name that no constant matches makes reading throw.
 */
package app.auth

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class AuthModeArgs(val mode: AuthMode) : Deeplink {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(mode.name)
  }

  class ModeCreator : Parcelable.Creator<AuthModeArgs> {

    override fun createFromParcel(parcel: Parcel): AuthModeArgs {
      return AuthModeArgs(AuthMode.valueOf(parcel.readString()!!))
    }

    override fun newArray(size: Int): Array<AuthModeArgs?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<AuthModeArgs> = ModeCreator()
  }
}
