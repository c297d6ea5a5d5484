/*
 * Koin bindings for login. Factories build a new view model on each request. The AuthCodeViewModel
 * and OtpViewModel factories take their AuthRequest from the parameters supplied at injection. The
 * repository, the ID fetcher and the navigator are single shared instances.
 */
package app.login2

import app.login.AuthCodeViewModel
import app.login.otp.OtpViewModel
import app.navigation.DeeplinkNavigator
import auth.AuthViewModel
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.account.UserIdFetcher
import org.koin.core.qualifier.named
import org.koin.dsl.module

val loginModule = module {
    factory { AuthViewModel() }

    // The destructured parameter must be supplied as an AuthRequest when this is resolved, or
    // resolution fails.
    factory { (request: AuthRequest) -> AuthCodeViewModel(request) }
    factory { (request: AuthRequest) -> OtpViewModel(request) }

    single { AccountRepository() }
    single { UserIdFetcher() }

    // Registered under the "login" qualifier, so it can only be looked up with that same name.
    single<DeeplinkNavigator>(named("login")) { LoginNavigator() }
}
