/*
 * Collects validation rules and checks them on demand. Each rule pairs a text Flow with an error
 * StateFlow, a resolved message and a predicate. onInit runs in the constructor, so rules can be
 * added there, and addRule resolves the string resource at once through the context. validate
 * takes the first value of every rule's text, sets the message on failures, and launches one
 * coroutine per failure in scope that clears that error once the text changes.
 */
package ui.views.validator

import android.content.Context
import androidx.annotation.StringRes
import app.phone.collectFirst
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FlowValidator(
    private val scope: CoroutineScope,
    private val context: Context,
    onInit: FlowValidator.() -> Unit,
) {

    private val rules: MutableList<ValidationRule> = mutableListOf()

    val valid = MutableStateFlow(false)

    init {
        onInit()
    }

    fun addRule(
        text: Flow<String>,
        error: MutableStateFlow<String?>,
        @StringRes errorRes: Int,
        validator: (String) -> Boolean,
    ) {
        rules.add(
            ValidationRule(
                text = text,
                error = error,
                errorText = context.getString(errorRes),
                validator = validator
            )
        )
    }

    suspend fun validate(): Boolean {
        // map rather than all, so every rule is checked and every failing rule shows its message;
        // all only combines the results afterwards.
        return rules.map { rule ->
            val text = rule.text.collectFirst()
            val validationResult = rule.validator(text)

            if (!validationResult) {
                rule.error.value = rule.errorText
                valid.value = true
                // Clear the error once the text changes and recompute the flag
                scope.launch {
                    // Suspends until the flow emits a value that differs from the validated text.
                    rule.text.filter { it != text }.first()
                    rule.error.value = null
                    valid.value = rules.any { it.error.value != null }
                }
            }

            validationResult
        }.all { it }
    }

    class ValidationRule(
        val text: Flow<String>,
        val error: MutableStateFlow<String?>,
        val errorText: String,
        val validator: (String) -> Boolean,
    )

}
