/*
 * Hands out increasing indices starting at 1. saveState and restoreState store the counter in a
 * Bundle so numbering continues after recreation.
 */
package app.view

import android.os.Bundle

class TransactionIndexer {

    private var currentIndex = 0

    fun nextIndex(): Int {
        return (++currentIndex)
    }

    fun saveState(outState: Bundle) {
        outState.putInt("TransactionIndexer.currentIndex", currentIndex)
    }

    fun restoreState(savedInstanceState: Bundle) {
        // If the bundle has no such key, the counter restores to 0 and numbering starts again at
        // 1.
        currentIndex = savedInstanceState.getInt("TransactionIndexer.currentIndex")
    }

}
