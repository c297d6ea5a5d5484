/*
 * Serializable company settings mapped from snake_case keys; each property has a default, so
 * omitted keys yield empty lists or owners/admins/managers editing.
 */
package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanySettings(
    @SerialName("clients_table_columns")
    val clientsTableColumns: List<String> = emptyList(),
    @SerialName("who_can_edit_clients")
    val whoCanEditClients: ClientEditSetting = ClientEditSetting.OWNERS_ADMINS_MANAGERS,
    @SerialName("hidden_blocks")
    val hiddenBlocks: List<String> = emptyList(),
)
