package app.members.deeplink

import android.os.Parcelable
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/** Opens the member list of chat [chatId] (MembersDeeplinkNavigator pushes ChatMembersScreen). */
@Parcelize
class DeeplinkTypeA(val chatId: Long) : Deeplink, Parcelable
