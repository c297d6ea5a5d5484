/*
 * Each test starts its own Koin before it runs and stops it afterwards, so the store singleton is
 * built anew for every test. The plain Application in Config keeps the manifest's application
 * class from starting. The test then reads the store, writes a company, checks the file on disk
 * and resets the store.
 */
package app.company

import app.datastore2.dataStoreModule
import com.belbero.model.company.Company
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The persisted company (companyStoreModule): one store under "company_store", the company kept in
 * its file, and a reset going back to the "no company" sentinel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanyStoreTest {

    @Before
    fun start() {
        // stopKoin in the After method is needed because a second startKoin while a global context
        // exists throws.
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(dataStoreModule, companyStoreModule)
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun companyIsKeptInItsFileAndTheSentinelLeavesItEmpty() = runBlocking {
        val store = GlobalContext.get().get<CompanyStore>()
        // Two lookups returning the same instance show that the store is registered once.
        assertSame(store, GlobalContext.get().get<CompanyStore>())
        assertEquals(-1L, store.firstValue().id)

        store.replaceData(Company(7L, name = "Acme"))
        // The store's file sits under the app's filesDir at store/company_store.
        val file = RuntimeEnvironment.getApplication().filesDir.resolve("store/company_store")
        assertEquals(7L, store.firstValue().id)
        assertEquals("Acme", store.firstValue().name)
        assert(file.readText().contains("Acme"))

        store.resetData()
        assertEquals(-1L, store.firstValue().id)
    }
}
