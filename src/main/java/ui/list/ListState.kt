/*
 * Names the display states a list screen can be in.
 */
package ui.list

enum class ListState {
    EMPTY_SEARCH, EMPTY, LOADING, REFRESH_LOADING, LIST, ERROR, EXISTS
}
