/*
 * Each icon is kept as a fixed drawable resource id. Some names share one drawable, so one of them
 * can be pointed at a new icon without changing the others.
 */
package storage

import app.R

/**
 * Icons of the file categories (app.attachment.FileCategory) and of an attachment's cancel badge,
 * download and menu buttons, and of a failed image attachment (retry, error).
 */
object DrawableIds {
    val icCamera: Int = R.drawable.ic_camera
    /**
     * icGallery and image both use the image category drawable, as icFile and other both use the
     * other category drawable.
     */
    val icGallery: Int = R.drawable.ic_file_category_image
    val icFile: Int = R.drawable.ic_file_category_other
    val archive: Int = R.drawable.ic_file_category_archive
    val audio: Int = R.drawable.ic_file_category_audio
    val code: Int = R.drawable.ic_file_category_code
    val database: Int = R.drawable.ic_file_category_database
    val doc: Int = R.drawable.ic_file_category_doc
    val executable: Int = R.drawable.ic_file_category_executable
    val image: Int = R.drawable.ic_file_category_image
    val other: Int = R.drawable.ic_file_category_other
    val pdf: Int = R.drawable.ic_file_category_pdf
    val presentation: Int = R.drawable.ic_file_category_presentation
    val tables: Int = R.drawable.ic_file_category_tables
    val text: Int = R.drawable.ic_file_category_text
    val video: Int = R.drawable.ic_file_category_video
    val cancelIcon: Int = R.drawable.ic_clear
    val downloadIcon: Int = R.drawable.ic_download
    val menuIcon: Int = R.drawable.ic_more
    val ic_retry: Int = R.drawable.ic_retry
    val ic_error: Int = R.drawable.ic_error
    /**
     * openIn, share and saveTo have the same names as ExportMessages' texts for these actions.
     */
    val openIn: Int = R.drawable.ic_open_in
    val share: Int = R.drawable.ic_share
    val saveTo: Int = R.drawable.ic_save_to
}
