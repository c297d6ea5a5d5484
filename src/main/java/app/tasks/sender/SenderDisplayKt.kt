/*
 * Maps each SenderDisplay value to its icon, subtitle and title resource IDs. Each when has no
 * else, so a new enum value will not compile until all three mappings cover it.
 */
package app.tasks.sender

import app.forward.AttachSourceKind
import app.forward.PickerFieldKt

val SenderDisplay.iconRes: Int
    get() = when (this) {
        SenderDisplay.KEEP_SENDER -> AttachSourceKind.keepSender
        SenderDisplay.HIDE_SENDER -> AttachSourceKind.hideSender
    }

val SenderDisplay.subtitleRes: Int
    get() = when (this) {
        SenderDisplay.KEEP_SENDER -> PickerFieldKt.keepSenderSubtitle
        SenderDisplay.HIDE_SENDER -> PickerFieldKt.hideSenderSubtitle
    }

val SenderDisplay.titleRes: Int
    get() = when (this) {
        SenderDisplay.KEEP_SENDER -> PickerFieldKt.keepSenderTitle
        SenderDisplay.HIDE_SENDER -> PickerFieldKt.hideSenderTitle
    }
