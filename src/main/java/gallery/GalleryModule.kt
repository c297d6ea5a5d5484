/*
 * Registers GalleryDeeplinkHandler in Koin as a single DeeplinkNavigator named "gallery".
 */
package gallery

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val galleryModule = module {
    single<DeeplinkNavigator>(named("gallery")) { GalleryDeeplinkHandler() }
}
