/*
 * Sends a failed user request to callbacks. An IOException or a status code of 500 or more counts
 * as a lost connection. Otherwise each API error is routed by its code to a field-specific
 * callback.
 */
package co.quateto.core.model

import kotlinx.serialization.json.Json
import com.belbero.model.user.User
import datapoint.Result
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

fun Result.Error<User>.userErrors(
    onNoConnection: () -> Unit = {},
    onNameError: (String) -> Unit = {},
    onLastNameError: (String) -> Unit = {},
    onEmailError: (String) -> Unit = {},
    onPhoneError: (String) -> Unit = {},
    onNicknameError: (String) -> Unit = {},
    onDepartmentError: (String) -> Unit = {},
    onPropertyError: (String, Long) -> Unit = { _, _ -> },
    onUnhandled: (String) -> Unit = {},
) {
    // Any code from 500 up goes to onNoConnection, not only transport failures, and then no field
    // callbacks run.
    if (error is IOException || code >= 500) {
        onNoConnection()
    } else {
        // Each error is dispatched on its own, so several callbacks can fire, and an empty list
        // fires none. A "property.value" error reaches onPropertyError only when its payload is an
        // object with an "id" key; otherwise it is dropped, and it never reaches onUnhandled.
        apiErrors.forEach { error ->
            when (error.code) {
                "user.name" -> onNameError(error.message)
                "user.last_name" -> onLastNameError(error.message)
                "user.email" -> onEmailError(error.message)
                "user.phone" -> onPhoneError(error.message)
                "user.nickname" -> onNicknameError(error.message)
                "user.department" -> onDepartmentError(error.message)
                "property.value" -> {
                    (error.jsonPayload as? JsonObject)
                        ?.get("id")
                        ?.let { Json.decodeFromJsonElement<Long>(it) }
                        ?.let { onPropertyError(error.message, it) }
                }

                else -> onUnhandled(error.message)
            }
        }
    }
}
