/*
 * Carries a page size plus optional search text and cursor, both null by default.
 */
package com.belbero.model.user.request

internal data class EmployeesParameters(
    val limit: Int,
    val query: String? = null,
    val cursor: String? = null
)
