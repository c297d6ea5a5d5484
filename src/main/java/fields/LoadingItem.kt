package fields

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A field row that can show a progress indicator while its values load; null when it has none.
 */
interface LoadingItem {
    val loading: MutableStateFlow<Boolean>?
}
