package com.belbero.model.task

import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.properties.request.PropertyRequestSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Every field defaults to null, so a request may set any subset. dueAt is Contextual, so the Json
 * in use must register a DateTime serializer. Properties entries go through
 * PropertyRequestSerializer.
 */
@Serializable
class TaskRequest(

    /**
     * Content of the task
     */
    @JvmField
    val content: String? = null,

    /**
     * Priority of the task
     */
    @JvmField
    val priority: Priority? = null,

    /**
     * Due date of the task
     */
    @JvmField
    @SerialName(value = "due_at")
    val dueAt: @Contextual DateTime? = null,

    /**
     * Perfomers of the task
     */
    @JvmField
    @SerialName(value = "performer_ids")
    val performerIds: List<Long>? = null,

    /**
     * Chat id of the task
     */
    @JvmField
    @SerialName(value = "chat_id")
    val chatId: Long? = null,

    /**
     * Task kind
     */
    @JvmField
    val kind: TaskKind? = null,

    /**
     * Properties representations
     */
    @JvmField
    val properties: List<@Serializable(with = PropertyRequestSerializer::class) PropertyRequest>? = null

)
