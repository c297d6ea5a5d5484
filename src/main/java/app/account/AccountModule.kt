/*
 * Registers the account feature with Koin: one shared DeeplinkNavigator under the "account"
 * qualifier, plus view models that are built fresh on each lookup from the parameters the caller
 * passes.
 */
package app.account

import accountsettings.AccountSettingsViewModel
import app.navigation.DeeplinkNavigator
import app.settings.otp.DisableOtpViewModel
import app.settings.otp.SetOtpViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

internal val AccountModule: Module = module {

    single<DeeplinkNavigator>(named("account")) {
        AccountSettingsRouter()
    }

    factory { (accountId: Long) ->
        AccountSettingsViewModel(
            accountId = accountId
        )
    }

    // Koin matches these parameters by position, so callers must pass accountId before
    // onlyRecovery.
    factory { (accountId: Long, onlyRecovery: Boolean) ->
        SetOtpViewModel(
            accountId = accountId,
            onlyRecovery = onlyRecovery
        )
    }

    factory { (accountId: Long) ->
        DisableOtpViewModel(
            accountId = accountId
        )
    }
}
