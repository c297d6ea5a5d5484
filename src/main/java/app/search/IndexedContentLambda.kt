/*
 * Turns an (index, item) renderer into an index-only function by looking up items.
 */
package app.search

class IndexedContentLambda(
  val content: (Int, Any?) -> Any?,
  val items: List<Any?>,
) : (Int) -> Any? {

  fun renderItem(i: Int): Any? {
    return content(i, items[i])
  }

  override fun invoke(p1: Int): Any? {
    return renderItem(p1)
  }
}
