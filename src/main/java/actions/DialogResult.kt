/*
 * Outcomes a download wait dialog can report to whoever awaits it.
 */
package actions

sealed interface DialogResult {
    data object Cancel : DialogResult

    data object Hide : DialogResult

    data object Error : DialogResult

    data object Continue : DialogResult
}
