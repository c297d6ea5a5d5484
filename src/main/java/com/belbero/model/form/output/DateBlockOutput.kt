/*
 * Date answer that counts as empty while no date is set.
 */
package com.belbero.model.form.output

import org.joda.time.LocalDate

class DateBlockOutput(val value: LocalDate?) : BlockOutput {
    override val isEmpty: Boolean get() = value == null
}
