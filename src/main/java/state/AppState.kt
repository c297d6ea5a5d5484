package state

/**
 * What this process knows of how the app's activity began: a fresh launch (splash, then the
 * startup task) or a restore from saved state, where both had already passed.
 */
object AppState {

    @Volatile
    var isRestored: Boolean = false
        private set

    fun onActivityRestored() {
        isRestored = true
    }
}
