package com.belbero.model.form.output

import app.attachment.AttachTask

/**
 * A null receiver starts from an empty list. Duplicates are kept, so appending the same task twice
 * stores it twice.
 */
fun AttachArrayBlockOutput?.append(tasks: List<AttachTask>): AttachArrayBlockOutput =
    AttachArrayBlockOutput((this?.value ?: listOf()) + tasks)

/**
 * Matches by key, not by equality, and drops every task sharing that key. If nothing matches, an
 * unchanged copy is returned.
 */
fun AttachArrayBlockOutput?.detach(task: AttachTask): AttachArrayBlockOutput =
    AttachArrayBlockOutput((this?.value ?: listOf()).filter {
        it.key != task.key
    })
