/*
 * Carries an AuthRequest as a parcelable deeplink argument by nesting it as a Parcelable. The
 * creator reads it back with this class's class loader and asserts it is non-null, so a parcel
 * without a request throws instead of producing args.
 */
package app.auth

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink
import com.belbero.model.account.AuthRequest

class AuthRequestArgs(val request: AuthRequest) : Deeplink {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(request, flags)
  }

  class RequestCreator : Parcelable.Creator<AuthRequestArgs> {

    override fun createFromParcel(parcel: Parcel): AuthRequestArgs {
      return AuthRequestArgs(
        parcel.readParcelable(AuthRequestArgs::class.java.classLoader)!!
      )
    }

    override fun newArray(size: Int): Array<AuthRequestArgs?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<AuthRequestArgs> = RequestCreator()
  }
}
