/*
 * Wraps a numeric chat identifier as a parcelable deeplink target.
 */
package app.chat.id

import android.os.Parcelable
import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

@Parcelize
class ChatId(val chatId: Long) : Deeplink, Parcelable
