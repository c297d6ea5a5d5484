package datapoint

import org.koin.dsl.module

val AuthModule = module {
    // One shared NetworkConnectivity instance for the whole Koin application.
    single { NetworkConnectivity() }
}
