/*
 * Sorts key/reaction-list pairs in ascending order, so fewer reactions, an older newest reaction
 * and a smaller key each come first.
 */
package app.ui.reactions

import com.belbero.model.emoji.Reaction

/*
 * Orders by reaction count, then by the latest reaction time, then by key.
 */
val comparator = Comparator<Pair<Long, List<Reaction>>> { old, new ->
    compareReactions(old, new)
}

private fun compareReactions(old: Pair<Long, List<Reaction>>, new: Pair<Long, List<Reaction>>): Int {
    // Both sizes are non-negative, so the difference cannot overflow.
    val sizeDiff = old.second.size - new.second.size
    if (sizeDiff != 0) {
        return sizeDiff
    }

    val oldTime = old.second.map(Reaction::createdAt).maxOrNull()?.millis
    val newTime = new.second.map(Reaction::createdAt).maxOrNull()?.millis
    // Sizes are equal here, so a time is null only when both lists are empty, which falls back to
    // the key; newest times 500 and 300 give a positive result.
    return if (oldTime != null && newTime != null) {
        val diff = oldTime - newTime
        if (diff == 0L) {
            old.first.compareTo(new.first)
        } else {
            oldTime.compareTo(newTime)
        }
    } else {
        old.first.compareTo(new.first)
    }
}
