/*
 * Each export, download and upload text is kept as a fixed string resource id, listed
 * alphabetically by name. The object holds nothing beyond these ids.
 */
package storage

import androidx.annotation.StringRes
import app.R

/**
 * String resources for the messages of file export, download, upload and the attachment actions.
 */
object ExportMessages {
    /**
     * actionsTitle, downloadTitle, title and uploadTitle are four separate resources, so each
     * heading can change alone.
     */
    @StringRes val actionsTitle: Int = R.string.export_actions_title
    @StringRes val attachFailed: Int = R.string.export_attach_failed
    @StringRes val attachNotReady: Int = R.string.export_attach_not_ready
    @StringRes val attachUnavailable: Int = R.string.export_attach_unavailable
    /**
     * cancel, cancelButton and cancelDownload are three distinct resources. None of them is the
     * R.string.cancel that the menu dialogs use.
     */
    @StringRes val cancel: Int = R.string.export_cancel
    @StringRes val cancelButton: Int = R.string.export_cancel_button
    @StringRes val cancelDownload: Int = R.string.export_cancel_download
    @StringRes val chooserTitle: Int = R.string.export_chooser_title
    @StringRes val downloadError: Int = R.string.export_download_error
    @StringRes val downloadTitle: Int = R.string.export_download_title
    @StringRes val downloading: Int = R.string.export_downloading
    @StringRes val fileSaved: Int = R.string.export_file_saved
    @StringRes val hideButton: Int = R.string.export_hide_button
    @StringRes val message: Int = R.string.export_message
    /**
     * Opening, saving and sharing each have their own error text, apart from downloadError.
     */
    @StringRes val openFileError: Int = R.string.export_open_file_error
    @StringRes val openIn: Int = R.string.export_open_in
    @StringRes val openSettings: Int = R.string.export_open_settings
    @StringRes val retry: Int = R.string.export_retry
    @StringRes val saveFileError: Int = R.string.export_save_file_error
    @StringRes val saveTo: Int = R.string.export_save_to
    @StringRes val share: Int = R.string.export_share
    @StringRes val shareFileError: Int = R.string.export_share_file_error
    @StringRes val title: Int = R.string.export_title
    /**
     * uploadCamera, uploadFile and uploadGallery have names that match DrawableIds' icCamera,
     * icFile and icGallery.
     */
    @StringRes val uploadCamera: Int = R.string.export_upload_camera
    @StringRes val uploadFile: Int = R.string.export_upload_file
    @StringRes val uploadGallery: Int = R.string.export_upload_gallery
    @StringRes val uploadTitle: Int = R.string.export_upload_title
}
