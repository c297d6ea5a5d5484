/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package app.view

interface CompletionListener {

    fun onComplete()

}
