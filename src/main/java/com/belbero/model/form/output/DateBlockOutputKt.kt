/*
 * Replaces any date answer, even a null one, with the given date.
 */
package com.belbero.model.form.output

import org.joda.time.LocalDate

fun DateBlockOutput?.update(
    value: LocalDate
) = DateBlockOutput(value)
