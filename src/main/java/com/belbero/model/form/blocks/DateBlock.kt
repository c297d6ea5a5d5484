/*
 * Describes a serializable form block for entering a date, with an optional starting date read
 * from the JSON key "initial_date" through a custom serializer; its default output is seeded from
 * that date.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.DateBlockOutput
import com.belbero.model.form.serializers.DateBlockLocalDateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalDate

@Serializable
class DateBlock(
    override val type: String,
    override val name: String,
    override val label: String,
    override val required: Boolean = false,
    override val hint: String? = null,
    @Serializable(with = DateBlockLocalDateSerializer::class)
    @SerialName("initial_date")
    val initialDate: LocalDate? = null,
) : InputBlock<DateBlockOutput> {

    /**
     * Defers to the InputBlock default, so the label text comes from there.
     */
    override val labelWithRequired: String
        get() = super.labelWithRequired

    override fun isOutputValid(output: BlockOutput?) : Boolean {
        return super.isOutputValid(output)
    }

    /**
     * The default output carries initialDate as is, so the value stays null when no "initial_date"
     * was given.
     */
    override fun prepareDefaultBlockOutput(): DateBlockOutput {
        return DateBlockOutput(value = initialDate)
    }
}
