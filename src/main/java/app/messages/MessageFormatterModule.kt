/*
 * Registers a single shared MessageFormatter in a Koin module.
 */
package app.messages

import org.koin.dsl.module

val dataModule = module {
    single { MessageFormatter() }
}
