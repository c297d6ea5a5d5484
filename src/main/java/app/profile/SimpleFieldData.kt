/*
 * Holds one profile field: a literal name or a name resource, plus an icon, a value and a kind.
 */
package app.profile

data class SimpleFieldData(
    val name: String?,
    val nameRes: Int,
    val iconRes: Int,
    val id: Any,
    val value: String,
    val type: ContactKind
) : FieldData {
    /**
     * Resource form: the name stays null.
     */
    constructor(id: Any, iconRes: Int, nameRes: Int, value: String, type: ContactKind) :
            this(name = null, nameRes = nameRes, iconRes, id, value, type)

    /**
     * Literal-name form: nameRes and iconRes both become -1.
     */
    constructor(id: Any, name: String, value: String, type: ContactKind) :
            this(name = name, nameRes = -1, iconRes = -1, id, value, type)
}
