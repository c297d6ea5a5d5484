/*
 * The two lists; DraftsUiState.currentDrafts picks its pagination state by this value.
 */
package app.drafts

enum class DraftListType {
    Basic,
    Scheduled,
}
