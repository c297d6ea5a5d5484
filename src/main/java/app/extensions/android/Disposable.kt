/*
 * Contract with one member, destroy, taking no arguments and returning nothing.
 */
package app.extensions.android

interface Disposable {

	fun destroy()

}
