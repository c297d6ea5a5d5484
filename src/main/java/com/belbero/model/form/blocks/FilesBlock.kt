/*
 * Describes a serializable form block for attaching files, with allowed file types read from
 * "filetypes" through a custom serializer and a file limit read from "max_files" that defaults to
 * 10.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.output.AttachArrayBlockOutput
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.serializers.FileTypesSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FilesBlock(
    override val type: String,
    override val name: String,
    override val label: String,
    override val required: Boolean = false,
    override val hint: String? = null,
    @Serializable(with = FileTypesSerializer::class)
    @SerialName("filetypes")
    val fileTypes: List<String> = emptyList(),
    @SerialName("max_files")
    val maxFiles: Int = 10,
) : InputBlock<AttachArrayBlockOutput> {

    override val labelWithRequired: String
        get() = super.labelWithRequired

    /**
     * Validation is left entirely to InputBlock; fileTypes and maxFiles are not checked here.
     */
    override fun isOutputValid(output: BlockOutput?) : Boolean {
        return super.isOutputValid(output)
    }

    /**
     * Every new output starts with no files, whatever maxFiles or fileTypes hold.
     */
    override fun prepareDefaultBlockOutput(): AttachArrayBlockOutput {
        return AttachArrayBlockOutput(value = emptyList())
    }

}
