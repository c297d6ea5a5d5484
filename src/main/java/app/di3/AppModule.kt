/*
 * Koin module that builds a new AboutAppViewModel for each injection.
 */
package app.di3

import aboutapp.AboutAppViewModel
import org.koin.core.module.Module
import org.koin.dsl.module

private val aboutAppModule = module {
    factory { AboutAppViewModel() }
}

fun getModule(): Module = aboutAppModule
