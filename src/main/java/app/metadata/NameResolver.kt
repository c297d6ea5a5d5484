/*
 * Looks up plain strings and qualified names by table index.
 */
package app.metadata

interface NameResolver {
    fun getString(index: Int): String
    fun getQualifiedName(index: Int): String
    fun isLocal(index: Int): Boolean
}
