/*
 * The two positions that BottomSheetState tracks and saves across recreation.
 */
package app.ui.bottomsheet2

enum class BottomSheetValue {
    Expanded,
    Hidden,
}
