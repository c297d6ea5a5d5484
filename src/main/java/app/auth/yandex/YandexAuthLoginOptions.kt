/*
 * Carries a single LoginType across Parcel boundaries by writing the enum constant's name and
 * rebuilding it with valueOf on read. Equality, hashing and the string form depend only on that
 * type.
 */
package app.auth.yandex

import android.os.Parcel
import android.os.Parcelable
import com.yandex.authsdk.internal.strategy.LoginType

/**
 * Parcelable options holding the login type.
 */
class YandexAuthLoginOptions(
    val loginType: LoginType = LoginType.NATIVE
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the constant name is written, so the reading side must know a LoginType with the
        // same name.
        dest.writeString(loginType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is YandexAuthLoginOptions) {
            return false
        }
        return loginType == other.loginType
    }

    override fun hashCode(): Int {
        return loginType.hashCode()
    }

    override fun toString(): String {
        return "YandexAuthLoginOptions(loginType=$loginType)"
    }

    class Creator : Parcelable.Creator<YandexAuthLoginOptions> {
        override fun createFromParcel(source: Parcel): YandexAuthLoginOptions {
            // The non-null assertion throws if the slot held null, and valueOf throws if the name
            // matches no LoginType constant.
            val loginType = LoginType.valueOf(source.readString()!!)
            return YandexAuthLoginOptions(loginType)
        }

        override fun newArray(size: Int): Array<YandexAuthLoginOptions?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<YandexAuthLoginOptions> = Creator()
    }
}
