package app.store

/**
 * Returns the id of whatever currentValue() reports, without suspending.
 */
fun IdTokenStore.latestId(): Long {
    return this.currentValue().id
}
