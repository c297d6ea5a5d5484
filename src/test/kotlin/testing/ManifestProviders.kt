package testing

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * The system creates the manifest's content providers (FirebaseInitProvider, the file provider) as the
 * app starts; Robolectric does not, so a test that starts the app does it here, each with its manifest
 * entry (FileProvider checks that it grants URI permissions).
 */
fun createManifestProviders(app: Application) {
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
    }
}
