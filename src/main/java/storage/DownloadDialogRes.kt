package storage

import app.R

/** Layout of the download-wait dialog (actions.DownloadAwaitAction). */
object LayoutRes {
    val downloadDialog: Int = R.layout.dialog_download
}

/** Views of the download-wait dialog: the file's name, its progress bar and percent. */
object ViewIdRes {
    val message: Int = R.id.download_message
    val progress: Int = R.id.download_progress
    val percent: Int = R.id.download_percent
}
