package app.listcontroller2

/** The view tag under which the list adapter keeps the item bound to a row's view. */
object ViewTags {
    val ITEM = com.mikepenz.fastadapter.R.id.fastadapter_item
}

object ItemTags {
    val DECORATED_ITEM = ViewTags.ITEM
}
