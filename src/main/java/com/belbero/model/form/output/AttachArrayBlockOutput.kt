/*
 * Wraps a list of attachment tasks; it is empty when no tasks are held.
 */
package com.belbero.model.form.output

import app.attachment.AttachTask

class AttachArrayBlockOutput(
    val value: List<AttachTask>
) : BlockOutput {
    override val isEmpty: Boolean get() = value.isEmpty()
}
