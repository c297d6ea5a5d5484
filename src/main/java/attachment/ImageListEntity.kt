/*
 * Holds a list of image items and the key to select first; the list is flattened into the parcel
 * as a count, then each item's fields, then the key. Each ImageItem writes four strings, two of
 * which may be null.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable

class ImageListEntity(
    val images: List<ImageItem>,
    override val initiallySelectedKey: String
) : AttachmentEntity {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count tells createFromParcel how many items to read back, because items are written
        // inline rather than as a typed list.
        dest.writeInt(images.size)
        images.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(initiallySelectedKey)
    }

    class ImageItem(
        val imageUrl: String,
        val title: String,
        val subtitle: String?,
        val description: String?
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(imageUrl)
            dest.writeString(title)
            dest.writeString(subtitle)
            dest.writeString(description)
        }

        companion object CREATOR : Parcelable.Creator<ImageItem> {
            override fun createFromParcel(parcel: Parcel): ImageItem {
                return ImageItem(
                    imageUrl = parcel.readString()!!,
                    title = parcel.readString()!!,
                    subtitle = parcel.readString(),
                    description = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ImageItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<ImageListEntity> {
        override fun createFromParcel(parcel: Parcel): ImageListEntity {
            val size = parcel.readInt()
            // For a parcel starting with 2, two items of four strings each are read before the
            // key; List builds them in index order, consuming the parcel sequentially.
            return ImageListEntity(
                images = List(size) { ImageItem.createFromParcel(parcel) },
                initiallySelectedKey = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ImageListEntity?> {
            return arrayOfNulls(size)
        }
    }
}
