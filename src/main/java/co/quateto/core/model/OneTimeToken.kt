/*
 * Serializable holder for a single token string, with no other fields or behaviour.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class OneTimeToken(val token: String)
