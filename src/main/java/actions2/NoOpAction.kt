/*
 * A stateless singleton action that carries no data at all.
 */
package actions2

object NoOpAction : Action
