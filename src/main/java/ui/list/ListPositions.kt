/*
 * Records the first and last visible list indices together with the item count.
 */
package ui.list

data class ListPositions(val firstVisible: Int, val lastVisible: Int, val count: Int) {
    companion object {
        private val EMPTY = ListPositions(0, 0, 0)
    }
}
