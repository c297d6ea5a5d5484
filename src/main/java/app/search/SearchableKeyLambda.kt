package app.search

import app.sync.SyncKey

object SearchableKeyLambda : Function2<Int, SyncKey, Any?> {

  /**
   * The index is ignored; the key comes only from syncKey.
   */
  fun keyOf(i: Int, searchable: SyncKey): Any? {
    return searchable.syncKey
  }

  override fun invoke(p1: Int, p2: SyncKey): Any? {
    return keyOf(p1, p2)
  }
}
