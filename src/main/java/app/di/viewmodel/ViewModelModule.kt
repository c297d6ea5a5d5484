/*
 * Registers FilesViewModel with Koin as a factory, so each injection gets a new instance.
 */
package app.di.viewmodel

import files.FilesViewModel
import org.koin.dsl.module

val viewModelModule = module {
    factory<FilesViewModel> {
        FilesViewModel()
    }
}
