package fields

/**
 * What the action button of a contact field does: nothing (hidden), the primary action (add
 * another value) or the secondary one (remove this value).
 */
enum class ActionMode {
    NONE,
    PRIMARY,
    SECONDARY,
}
