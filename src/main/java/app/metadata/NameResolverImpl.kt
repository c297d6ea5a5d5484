/*
 * Resolves names from protobuf string and qualified-name tables by following each entry's parent
 * chain up to its root. Both name queries walk the chain again on every call.
 */
package app.metadata

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.QualifiedNameTable
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.StringTable
import java.util.LinkedList

class NameResolverImpl(
    private val strings: StringTable,
    private val qualifiedNames: QualifiedNameTable,
) : NameResolver {

    /**
     * Starts at the innermost name and follows parentQualifiedName until -1. Each part is
     * prepended, so both lists end up outermost first, and a LOCAL link anywhere in the chain
     * marks the whole name local.
     */
    private fun collectNameParts(index: Int): Triple<List<String>, List<String>, Boolean> {
        val packageParts = LinkedList<String>()
        val classParts = LinkedList<String>()

        var pos = index
        var isLocalClass = false

        while (pos != -1) {
            val protoName = qualifiedNames.getQualifiedName(pos)
            val currentPart = strings.getString(protoName.shortName)

            when (protoName.kind!!) {
                QualifiedNameTable.QualifiedName.Kind.CLASS -> classParts.addFirst(currentPart)
                QualifiedNameTable.QualifiedName.Kind.PACKAGE -> packageParts.addFirst(currentPart)

                QualifiedNameTable.QualifiedName.Kind.LOCAL -> {
                    isLocalClass = true
                    classParts.addFirst(currentPart)
                }

                else -> Unit
            }

            pos = protoName.parentQualifiedName
        }

        return Triple(packageParts, classParts, isLocalClass)
    }

    override fun isLocal(index: Int): Boolean {
        return collectNameParts(index).third
    }

    override fun getQualifiedName(index: Int): String {
        val (packageParts, classParts) = collectNameParts(index)

        val className = classParts.joinToString(".")

        // Package parts are joined with slashes and class parts with dots, so package kotlin,
        // collections with classes Map, Entry gives kotlin/collections/Map.Entry.
        return if (packageParts.isEmpty()) {
            className
        } else {
            "${packageParts.joinToString("/")}/$className"
        }
    }

    override fun getString(index: Int): String {
        return strings.getString(index)
    }
}
