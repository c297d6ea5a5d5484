/*
 * Keeps a profile's first and last name in two state flows bound to two input views, and publishes
 * the pair only when it changes. commit trims both names and compares the pair with the last one
 * committed. If they differ, it clears both errors, stores the pair and emits it on changes, which
 * valueFlow exposes. The holder calls commit whenever either field loses focus, so leaving the
 * first name field after editing it emits the pair once.
 */
package co.quateto.fields.properties.item

import android.view.View
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import bindings.bindEnabled
import co.quateto.fields.properties.R
import com.belbero.ui.views.input.InputFieldView
import fields.ValidatedItem
import forms.bindError
import forms.bindText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The first and last name fields of a profile. When either field loses focus with a changed
 * text, both names go to [changes] together.
 */
class FirstLastNameFieldItem(
    val enabled: Flow<Boolean>,
    firstName: String?,
    lastName: String?,
) : DecoratedItem<FirstLastNameFieldItem.Holder>(), ValidatedItem<Pair<String, String>> {

    val firstName = MutableStateFlow(firstName.orEmpty())
    val lastName = MutableStateFlow(lastName.orEmpty())

    val firstNameError = MutableStateFlow<String?>(null)
    val lastNameError = MutableStateFlow<String?>(null)

    /**
     * Starts with the untrimmed initial names, so an initial " Ann" commits as "Ann" the first
     * time a field loses focus.
     */
    private var committed = this.firstName.value to this.lastName.value

    /**
     * One buffer slot lets tryEmit succeed without suspending. With no subscriber the pair is
     * dropped, yet committed has already moved on.
     */
    val changes = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 1)

    override val valueFlow: Flow<Pair<String, String>> get() = changes

    override val layoutRes: Int = R.layout.item_first_last_name_field

    override val type: Int = R.id.first_last_name_field_item

    override fun createViewHolder(v: View): Holder = Holder(v)

    fun setFirstNameError(message: String) {
        firstNameError.value = message
    }

    fun setLastNameError(message: String) {
        lastNameError.value = message
    }

    /**
     * A general error is shown under the first name field.
     */
    override fun showError(message: String) = setFirstNameError(message)

    fun commit() {
        val names = firstName.value.trim() to lastName.value.trim()
        if (names == committed) return
        firstNameError.value = null
        lastNameError.value = null
        committed = names
        changes.tryEmit(names)
    }

    class Holder(view: View) : CoroutineViewHolder<FirstLastNameFieldItem>(view) {
        private val firstNameView: InputFieldView = view.findViewById<InputFieldView>(R.id.first_name)!!
        private val lastNameView: InputFieldView = view.findViewById<InputFieldView>(R.id.last_name)!!

        override fun bindFlows(item: FirstLastNameFieldItem) {
            bindView(firstNameView) {
                bindText(item.firstName)
                bindError(item.firstNameError)
                bindEnabled(item.enabled)
            }
            bindView(lastNameView) {
                bindText(item.lastName)
                bindError(item.lastNameError)
                bindEnabled(item.enabled)
            }
        }

        override fun bind(item: FirstLastNameFieldItem, payloads: List<Any>) {
            // Set on every bind, so a recycled view's listeners commit this item and not the row's
            // previous item.
            firstNameView.editText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) item.commit() }
            lastNameView.editText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) item.commit() }
        }
    }
}
