/*
 * Describes a time-entry form block decoded by kotlinx.serialization, with initialTime read from
 * the "initial_time" key and seeding the block's default output.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.TimeBlockOutput
import com.belbero.model.form.serializers.TimeBlockLocalTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalTime

@Serializable
class TimeBlock(

    override val type: String,

    override val name: String,

    override val label: String,

    override val required: Boolean = false,

    override val hint: String? = null,

    @Serializable(TimeBlockLocalTimeSerializer::class)
    @SerialName("initial_time")
    val initialTime: LocalTime? = null

) : InputBlock<TimeBlockOutput> {

    /**
     * A required block with label "Start" yields "Start*".
     */
    override val labelWithRequired: String
        get() = labelWithRequiredMark()

    /**
     * Fails only when the block is required and the output is null or empty.
     */
    override fun isOutputValid(output: BlockOutput?): Boolean = isBlockOutputValid(output)

    /**
     * initialTime passes through as is, null included.
     */
    override fun prepareDefaultBlockOutput(): TimeBlockOutput = TimeBlockOutput(initialTime)
}
