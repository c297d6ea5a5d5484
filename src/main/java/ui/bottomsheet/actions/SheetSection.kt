package ui.bottomsheet.actions

internal enum class SheetSection {
    SECTIONS,
    ACTIONS,
    NONE
}
