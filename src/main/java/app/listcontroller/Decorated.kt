package app.listcontroller

interface Decorated {
    var decorations: Decorations

    /**
     * Stores [newDecorations] and tells whether they differ from the previous ones.
     */
    fun applyDecorations(newDecorations: Decorations): Boolean {
        // The new value is stored even when it equals the old one. Equality uses equals.
        val oldDecorations = decorations
        decorations = newDecorations
        return oldDecorations != newDecorations
    }
}
