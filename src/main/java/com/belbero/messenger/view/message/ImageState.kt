/*
 * Lists the states an image indicator can be in, covering upload progress, upload errors,
 * downloading and hidden.
 */
package com.belbero.messenger.view.message

sealed interface ImageState {

    data object AwaitingUpload : ImageState
    data class Uploading(val progress: Float) : ImageState
    data object UploadingError : ImageState
    data object Downloading : ImageState
    data object Hidden : ImageState

    companion object {
        val hiddenState: ImageState = Hidden
    }
}
