package app.dialog

/** Whether a dialog is shown (Expanded) or not (Hidden). */
sealed interface DialogVisibility {
    data object Hidden : DialogVisibility
    data object Expanded : DialogVisibility
}
