/*
 * Singleton Target variant that holds no data at all.
 */
package app.richtext

object EmptyTarget : Target()
