/*
 * Registers one shared NetworkConnectivity and one NetworkRefresher with Koin.
 */
package datapoint

import org.koin.dsl.module
import refresh.NetworkRefresher

val AuthModule = module {
    single { NetworkConnectivity() }
    single { NetworkRefresher() }
}
