/*
 * Defines a suspendable change applied to a target and, in its companion, factories that build the
 * concrete operations on SafeItemAdapter. createAddAll, createSet and createInsertRelativeTo
 * return the shared NoOpOperation for an empty list. createReplace rejects a negative position
 * when the operation is built, not when it is applied. The short names at the end delegate to
 * these factories.
 */
package app.listcontroller

/**
 * As a fun interface it can also be built from a lambda.
 */
fun interface Operation<T> {
  companion object {
    fun createReset(): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      return ClearOperation()
    }

    @Suppress("UNCHECKED_CAST") fun createAdd(
        item: DecoratedItem<*>,
        position: Int
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      return PositionedInsertOperation(listOf(item), position)
    }

    @Suppress("UNCHECKED_CAST")
    fun createAddAll(
        items: List<DecoratedItem<*>>,
        position: Int
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      if (items.isEmpty()) {
        return createNoOp()
      }
      return PositionedInsertOperation(items, position)
    }

    fun createNoOp(): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      return NoOpOperation
    }

    @Suppress("UNCHECKED_CAST")
    fun createRemoveRange(
        position: Int,
        count: Int = 1
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      return RemoveRangeOperation(position, count)
    }

    @Suppress("UNCHECKED_CAST")
    fun createSet(items: List<DecoratedItem<*>>): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      if (items.isEmpty()) {
        return createNoOp()
      }

      return SetItemsOperation(items)
    }

    fun createReplace(
        item: DecoratedItem<*>,
        position: Int
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      return if (position < 0) {
        throw IllegalArgumentException("Position must be >= 0")
      } else {
        ReplaceItemOperation(item, position)
      }
    }

    fun createInsertRelativeTo(
        items: List<DecoratedItem<*>>,
        anchor: DecoratedItem<*>?,
        count: Int
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      if (items.isEmpty()) {
        return createNoOp()
      } else {
        // Anchored inserts pass afterPosition -1 and leave the placement to the anchor item.
        return DiffUpdateOperation(items, anchor, afterPosition = -1, count = count)
      }
    }

    fun createInsertAtPosition(
        items: List<DecoratedItem<*>>,
        afterPosition: Int,
        count: Int
    ): Operation<SafeItemAdapter<DecoratedItem<*>>> {
      // Unlike createInsertRelativeTo, an empty list still yields a DiffUpdateOperation here.
      return DiffUpdateOperation(items = items, anchor = null, afterPosition = afterPosition, count = count)
    }

    /** The factories under the names the data sources call them by. */
    fun insertAt(items: List<DecoratedItem<*>>, position: Int) = createAddAll(items, position)

    fun noChange() = createNoOp()

    fun clear() = createReset()

    /**
     * endAt is passed through as the count.
     */
    fun replace(items: List<DecoratedItem<*>>, startFrom: DecoratedItem<*>?, endAt: Int) =
        createInsertRelativeTo(items, startFrom, endAt)

    /** Every shown item is replaced by items (diffed, so unchanged items stay bound). */
    fun replaceAll(items: List<DecoratedItem<*>>) = createInsertAtPosition(items, 0, 0)
  }

  /**
   * AdapterDataSource runs this on the main dispatcher.
   */
  suspend fun apply(target: T)
}
