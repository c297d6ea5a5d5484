/*
 * Three lock states: unlocked, locked or disabled.
 */
package app.listcontroller

enum class LockState {
	UNLOCKED, LOCKED, DISABLED
}
