package settings.menu

/**
 * Iterates in the set's order; equal groups collapse to one entry.
 */
data class Menu(val groups: Set<Group>): Iterable<Group> {

    override fun iterator(): Iterator<Group> {
        return groups.iterator()
    }
}

/** The settings menu under the name the screens that show it use. */
typealias Menu2 = Menu
