/*
 * Exception with a fixed message, for an attach task that ended in its error state.
 */
package com.belbero.files.utils

class AwaitingAttachFailedException : Exception(
	"Awaiting attach failed, attach task entered Error State"
)
