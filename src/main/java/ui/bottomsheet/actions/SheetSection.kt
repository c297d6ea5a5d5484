/*
 * Enumerates three sheet section kinds, with NONE naming the absence of one.
 */
package ui.bottomsheet.actions

enum class SheetSection {
    SECTIONS,
    ACTIONS,
    NONE
}
