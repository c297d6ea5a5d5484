/*
 * Keeps forms by id in a map. putForm ignores a null id or form, stores the form and then emits
 * its id on formEvents, and removeForm takes the form out or returns null.
 */
package com.belbero.socket

import com.belbero.model.form.FormData
import kotlinx.coroutines.flow.MutableSharedFlow

class FormStore {
    private val forms = mutableMapOf<String, FormData>()

    val formEvents = MutableSharedFlow<String>()

    fun removeForm(formId: String): FormData? {
        return forms.remove(formId)
    }

    suspend fun putForm(formId: String?, form: FormData?) {
        if (formId == null || form == null) return

        forms[formId] = form

        formEvents.emit(formId)
    }
}
