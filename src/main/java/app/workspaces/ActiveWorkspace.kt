package app.workspaces

import app.store.IdTokenStore
import com.belbero.model.account.Workspace
import com.belbero.repository.account.AccountDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The workspace the app works in: the one whose profile is the user of the stored id token.
 */
class ActiveWorkspace : KoinComponent {
    private val accounts: AccountDataStore by inject()
    private val idTokens: IdTokenStore by inject()

    /** Null while no stored account holds a workspace with the token's user. */
    fun activeWorkspace(): Flow<Workspace?> =
        combine(accounts.data, idTokens.data) { list, token ->
            list.flatMap { it.workspaces }.firstOrNull { it.profile.id == token.id }
        }.distinctUntilChanged()

    /** Switching is hidden while the stored accounts hold fewer than two workspaces. */
    fun isWorkspaceSwitchHidden(): Flow<Boolean> =
        accounts.data.map { list -> list.sumOf { it.workspaces.size } < 2 }.distinctUntilChanged()
}
