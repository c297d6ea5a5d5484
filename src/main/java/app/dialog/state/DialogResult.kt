/*
 * Models a dialog outcome; closing carries a nullable success flag.
 */
package app.dialog.state

sealed interface DialogResult {

    data class CloseDialog(val isSuccess: Boolean?) : DialogResult
}
