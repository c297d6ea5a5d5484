package paging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.Flow
import ui.list.PaginationState

/**
 * The paged list's state as Compose state; loading until the data source's first state arrives.
 */
@Composable
fun <T> Flow<PaginationState<T>>.collectAsPagingState(): State<PaginationState<T>> =
    collectAsState(PaginationState.loading())
