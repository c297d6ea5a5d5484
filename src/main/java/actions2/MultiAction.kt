/*
 * A marker action grouping any number of actions in one.
 */
package actions2

class MultiAction(vararg val actions: Action) : ActionMarker
