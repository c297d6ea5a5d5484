/*
 * Names the field behind a property; Property.field defaults to CUSTOM, and Property.toPropertyId
 * uses the lowercased constant name for built-in fields.
 */
package com.belbero.model.properties

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PropertyType {
    @SerialName("content") CONTENT,
    @SerialName("linked") LINKED,
    @SerialName("date_time") DATE_TIME,
    @SerialName("priority") PRIORITY,
    @SerialName("performers") PERFORMERS,
    @SerialName("name") NAME,
    @SerialName("last_name") LAST_NAME,
    @SerialName("nickname") NICKNAME,
    @SerialName("department") DEPARTMENT,
    /**
     * The serial name "title" differs from the lowercased constant name "job_title".
     */
    @SerialName("title") JOB_TITLE,
    @SerialName("phone_number") PHONE_NUMBER,
    @SerialName("group_tags") GROUP_TAGS,
    @SerialName("email") EMAIL,
    @SerialName("company_name") COMPANY_NAME,
    @SerialName("additional") ADDITIONAL,
    @SerialName("custom") CUSTOM,
}
