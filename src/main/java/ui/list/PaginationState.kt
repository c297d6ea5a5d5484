/*
 * An immutable snapshot of a paginated list: loading, error and refresh flags plus the loaded
 * items. It has factories for the two starting states.
 */
package ui.list

data class PaginationState<T>(
    val isLoading: Boolean,
    val isError: Boolean,
    val isRefreshing: Boolean,
    val items: List<T>,
) {
    companion object {
        /**
         * Starts a first load: the loading flag is on and there are no items yet, so hasItems
         * returns false.
         */
        fun <T> loading(): PaginationState<T> {
            return PaginationState(
                isLoading = true,
                isError = false,
                isRefreshing = false,
                items = listOf()
            )
        }

        /** Neither loading nor failed, with no items: the state before anything is asked for. */
        fun <T> idle(): PaginationState<T> = PaginationState(
            isLoading = false,
            isError = false,
            isRefreshing = false,
            items = listOf()
        )
    }

    /**
     * hasItems and isEmpty look only at the items and ignore the flags, so a loading state with no
     * items counts as empty.
     */
    fun hasItems(): Boolean = items.isNotEmpty()
    fun isEmpty() = items.isEmpty()
}
