/*
 * Wraps a list in a function that takes an item index.
 */
package app.search

class ListAccessLambda(val items: List<Any?>) : Function1<Int, Any?> {

  fun keyAt(i: Int): Any? {
    this.items[i]
    return null
  }

  override fun invoke(p1: Int): Any? {
    return keyAt(p1)
  }
}
