package actions2

/**
 * Signals a particular index from a collection.
 *
 */
class IndexAction(val index: Int = 0) : Action
