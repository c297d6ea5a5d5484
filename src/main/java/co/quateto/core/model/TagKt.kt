/*
 * Walks every API error of a failed tag result, passing its message to onNameError when the code
 * is exactly "custom_tag.error" and to onUnknown otherwise.
 */
package co.quateto.core.model

import com.belbero.model.tag.Tag
import datapoint.Result

fun Result.Error<Tag>.tagErrors(onNameError: (msg: String) -> Unit, onUnknown: (msg: String) -> Unit) {
    apiErrors.forEach {
        when {
            it.code == "custom_tag.error" -> {
                onNameError(it.message)
            }
            else -> onUnknown(it.message)
        }
    }
}
