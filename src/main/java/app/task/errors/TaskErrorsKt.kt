/*
 * Sends each API error of a failed Task result to one callback: "property.value" errors with a
 * payload id go to propertyError with message and id. Every other code goes to unhandledError with
 * its message.
 */
package app.task.errors

import app.json.joda.createJson
import com.belbero.model.task.Task
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import datapoint.Result

internal fun Result.Error<Task>.handleTaskErrors(
    propertyError: (String, Long) -> Unit,
    unhandledError: (message: String) -> Unit
) {
    // Errors are handled in list order, and each one triggers at most one callback.
    apiErrors.forEach { error ->
        when (error.code) {
            "property.value" -> {
                // A "property.value" error whose payload has no "id" is dropped, not passed to
                // unhandledError.
                val id = (error.jsonPayload as? JsonObject)
                    ?.get("id")
                    ?.let { createJson().decodeFromJsonElement<Long>(it) }
                // The id is decoded as a Long from the payload's "id" field using a Json from
                // createJson.
                if (id != null) {
                    propertyError.invoke(error.message, id)
                }
            }
            else -> unhandledError.invoke(error.message)
        }
    }
}
