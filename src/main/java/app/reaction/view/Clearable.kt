package app.reaction.view

/** A label of a message row that can be emptied while it stays in place for the next bind. */
interface Clearable {
    fun clear()
}
