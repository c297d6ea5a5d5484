package com.belbero.model.user.request

import com.belbero.model.properties.request.PropertyRequest
import com.belbero.model.properties.request.PropertyRequestSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a user request.
 *
 * All fields are nullable and are only encoded when set.
 *
 * @property name The name of the user.
 * @property lastName The last name of the user.
 * @property nickname The nickname of the user.
 * @property email The email address of the user.
 * @property phoneNumber The phone number of the user.
 * @property department The department to which the user belongs.
 * @property title The title of the user.
 * @property properties The list of custom properties associated with the user.
 * @property groupTags A list of tags associated with the user.
 * @property timeZone The time zone of the user.
 */
@Serializable
public class UserRequestBody(
    public val name: String? = null,
    @property:SerialName("last_name")
    public val lastName: String? = null,
    public val nickname: String? = null,
    public val email: String? = null,
    @property:SerialName("phone_number")
    public val phoneNumber: String? = null,
    public val department: String? = null,
    public val title: String? = null,
    public val properties: List<@Serializable(with = PropertyRequestSerializer::class) PropertyRequest>? = null,
    @property:SerialName("group_tags")
    public val groupTags: List<GroupTagRequest>? = null,
    @property:SerialName("time_zone")
    public val timeZone: String? = null,
)
