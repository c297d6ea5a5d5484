/*
 * Exposes a boolean flag wrapped as a stored value.
 */
package threads2

import app.datastore2.SimpleStoreValue

interface BooleanFlagSource {
    fun isEnabled(): SimpleStoreValue<Boolean>
}
