/*
 * A stateless singleton marker action with no data.
 */
package actions2

object EmptyAction : ActionMarker
