package app.members.deeplink

import android.os.Parcelable
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/** Opens the member list of the group tag [key] (MembersDeeplinkNavigator pushes GroupGarsaTorScreen). */
@Parcelize
class DeeplinkTypeB(val key: Long) : Deeplink, Parcelable
