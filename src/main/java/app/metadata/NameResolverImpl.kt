package app.metadata

import Oh.o_2
import Oh.p_2
import java.util.LinkedList

class NameResolverImpl(
    private val strings: p_2,
    private val qualifiedNames: o_2,
) : NameResolver {

    private fun collectNameParts(index: Int): Triple<List<String>, List<String>, Boolean> {
        val packageParts = LinkedList<String>()
        val classParts = LinkedList<String>()

        var pos = index
        var isLocalClass = false

        // Follows parent links until -1, adding each part at the front, so parts end up outermost
        // first.
        while (pos != -1) {
            val protoName = qualifiedNames.p(pos)
            val currentPart = strings.p(protoName.t())

            // The !! throws if an entry has no kind.
            when (protoName.r()!!) {
                o_2.c_2.c_3.CLASS -> classParts.addFirst(currentPart)
                o_2.c_2.c_3.PACKAGE -> packageParts.addFirst(currentPart)

                // A local part still joins the class name and marks the whole name local.
                o_2.c_2.c_3.LOCAL -> {
                    isLocalClass = true
                    classParts.addFirst(currentPart)
                }

                else -> Unit
            }

            pos = protoName.s()
        }

        return Triple(packageParts, classParts, isLocalClass)
    }

    override fun isLocal(index: Int): Boolean {
        return collectNameParts(index).third
    }

    override fun getQualifiedName(index: Int): String {
        val (packageParts, classParts) = collectNameParts(index)

        val className = classParts.joinToString(".")

        // Packages join with slashes and classes with dots, e.g. a/b/Outer.Inner.
        return if (packageParts.isEmpty()) {
            className
        } else {
            "${packageParts.joinToString("/")}/$className"
        }
    }

    override fun getString(index: Int): String {
        return strings.p(index)
    }
}
