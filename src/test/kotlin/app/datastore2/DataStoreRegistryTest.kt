package app.datastore2

import app.properties.PropertiesDataStore
import app.store.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreRegistryTest {

    @Test
    fun storesAreOnePerKeyAndTheRegistryClearsThemAll() = runBlocking {
        // The app (MessengerApplication) started Koin with the data store, store and properties
        // modules.
        val koin = GlobalContext.get()
        val registry = koin.get<DataStoreRegistry>()
        val tokens = koin.get<IdTokenStore>()
        koin.get<PropertiesDataStore>()

        // The module's store is the registry's store under its key; a later block never runs.
        assertSame(tokens, registry.getOrCreate<IdTokenStore, IdToken>("id_token_store") { _, _, _ -> error("built twice") })

        tokens.replaceData(IdToken(7L, "jwt"))
        assertEquals(IdToken(7L, "jwt"), tokens.firstValue())

        // What logout calls: every registered store goes back to its default.
        assertEquals(true, registry.clear())
        assertEquals(IdToken(), tokens.firstValue())
    }
}
