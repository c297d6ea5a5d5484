package app.listcontroller

/**
 * The name the chats list's event handler gives the list scope: [Scope] is the scope that
 * [ItemsDataSource] operations run in.
 */
object ScopeDynamicPagedList {
    typealias Scope<Item, Container> = ItemsDataSource.Scope<Item, Container>
}
