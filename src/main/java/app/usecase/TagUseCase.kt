package app.usecase

import app.properties.PropertiesDataStore
import app.store.IdTokenStore
import app.store.UserStore
import com.belbero.model.user.User
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * What the task and tag screens read of the session: the company's custom properties (tag
 * properties among them), the signed-in profile's token store and the current user.
 */
class TagUseCase : KoinComponent {

    val propertiesDataStore: PropertiesDataStore by inject()

    val account: IdTokenStore by inject()

    private val userStore: UserStore by inject()

    /** The signed-in user as stored, read from the store. */
    suspend fun currentUser(): User = userStore.firstValue()
}
