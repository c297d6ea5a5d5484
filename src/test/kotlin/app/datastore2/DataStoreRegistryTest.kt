package app.datastore2

import androidx.datastore.core.Serializer
import app.properties.PropertiesDataStore
import app.store.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    private object Text : Serializer<String> {
        override val defaultValue = ""
        override suspend fun readFrom(input: InputStream) = String(input.readBytes())
        override suspend fun writeTo(t: String, output: OutputStream) = output.write(t.toByteArray())
    }

    /**
     * A reader that starts as the store is written (the workspaces screen as the accounts of a sign-in come in)
     * gets the written value: DataStore alone left such a reader on the old value until the next write.
     */
    @Test
    fun aReaderStartedDuringAWriteGetsTheWrittenValue() = runBlocking {
        repeat(200) { i ->
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val store = FileDataStore(RuntimeEnvironment.getApplication(), "race$i", Text, scope)
            val write = launch(Dispatchers.IO) { delay(i % 3L); store.replaceData("written") }
            val read = async(Dispatchers.IO) { delay(i % 4L); withTimeoutOrNull(2_000) { store.data.first { it == "written" } } }
            write.join()
            assertEquals("attempt $i", "written", read.await())
            scope.cancel()
        }
    }
}
