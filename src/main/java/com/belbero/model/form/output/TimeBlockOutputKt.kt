/*
 * Replaces any time answer, even a null one, with the given time.
 */
package com.belbero.model.form.output

import org.joda.time.LocalTime

fun TimeBlockOutput?.update(
    value: LocalTime
) = TimeBlockOutput(value)
