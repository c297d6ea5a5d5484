/*
 * Time answer that counts as empty while no time is set.
 */
package com.belbero.model.form.output

import org.joda.time.LocalTime

class TimeBlockOutput(val value: LocalTime?) : BlockOutput {
    override val isEmpty: Boolean get() = value == null
}
