/*
 * Exposes per-category file sizes and a loading flag, filled from FileStorage at creation and
 * again after removeAllFiles wipes local storage.
 */
package files

import app.attachment.FileCategory
import app.navigation.BaseViewModel
import files.repository.FilesLoader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import storage.FileStorage

class FilesViewModel : BaseViewModel() {

    /**
     * True until the first stats load finishes.
     */
    val loading = MutableStateFlow(true)

    val fileSizes = MutableStateFlow<Map<FileCategory, Long>>(emptyMap())

    private val service by inject<FilesLoader>()

    init {
        scope.launch {
            fileSizes.value = FileStorage.stats()
            loading.value = false
        }
    }

    fun removeAllFiles() {
        scope.launch {
            loading.value = true
            FileStorage.clearLocalStorage()
            fileSizes.value = FileStorage.stats()

            loading.value = false

            // Runs after loading is reset, so loading already reads false before this cache clear
            // starts.
            service.clearCache()
        }
    }
}
