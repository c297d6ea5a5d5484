/*
 * Shared Parcelable type for attachment targets, each exposing an initially selected key.
 */
package attachment

import android.os.Parcelable

interface AttachmentEntity : Parcelable {
    val initiallySelectedKey: String
}
