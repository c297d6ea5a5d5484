/*
 * A sealed set of form actions: clear, confirm, or carry FormData.
 */
package forms

import com.belbero.model.form.FormData

sealed interface FormAction {

    object ClearAction : FormAction

    object ConfirmAction : FormAction

    class FormDataAction(
        val formData: FormData
    ) : FormAction

}
