/*
 * Serializable form submission body that pairs each key with a block output and adds the
 * submission id.
 */
package com.belbero.repository.form.model

import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.serializers.BlockOutputSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FormSubmissionRequest(
    private val data: Map<String, @Serializable(BlockOutputSerializer::class) BlockOutput>,

    @SerialName("submit_uuid")
    private val submissionId: String,
)
