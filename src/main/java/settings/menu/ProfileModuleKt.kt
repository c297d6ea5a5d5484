package settings.menu

import app.status.StatusesViewModel
import app.navigation.DeeplinkNavigator
import app.timezone.TimeZoneViewModel
import app.user.edit.UserEditViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import others.screen.OthersViewModel

val module: Module = module {
    factory { OthersViewModel() }
    factory { TimeZoneViewModel() }
    factory { StatusesViewModel() }
    // The user editor (UserEditScreen) asks the root scope for its view model with the edited user's id.
    factory { (userId: Long) -> UserEditViewModel(userId) }
    // A singleton object registered under the "others" qualifier, so lookups need named("others").
    single<DeeplinkNavigator>(named("others")) { ProfileDeeplinkHandler }
}
