/*
 * Remembers a derivedStateOf across recompositions and builds a new one only when the given key or
 * keys change, so the calculation's captured values stay current.
 */
package app.compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy

@Composable
fun <T> rememberDerivedStateOf(
	key: Any?,
	policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
	calculation: () -> T
): State<T> {
	return remember(key) { derivedStateOf(policy, calculation) }
}

@Composable
fun <T> rememberDerivedStateOf(
	vararg keys: Any?,
	policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
	calculation: () -> T
): State<T> {
	// The spread passes every key to remember, and a change in any one of them rebuilds the
	// derived state.
	return remember(*keys) { derivedStateOf(policy, calculation) }
}
