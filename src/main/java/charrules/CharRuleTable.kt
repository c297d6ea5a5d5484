package charrules

/**
 * One position of a text mask: either a fixed character that is always shown, or a place that
 * takes one character passing [accepts].
 */
class CharRule private constructor(
    val fixed: Char?,
    private val accepts: (Char) -> Boolean,
) {
    fun accepts(char: Char): Boolean = fixed == null && accepts.invoke(char)

    companion object {
        fun fixed(char: Char) = CharRule(char) { false }
        fun digit() = CharRule(null, Char::isDigit)
    }
}

/**
 * Masks used by the app, as arrays of [CharRule].
 */
object CharRuleTable {

    /**
     * A fixed [char].
     */
    fun ruleOf(char: Char): CharRule = CharRule.fixed(char)

    private fun digits(count: Int) = Array(count) { CharRule.digit() }

    /**
     * "+7 (XXX) XXX-XX-XX": the first two rules are the fixed "+7".
     */
    val RUS_PHONE_NUMBER: Array<CharRule> = arrayOf(ruleOf('+'), ruleOf('7'), ruleOf(' '), ruleOf('(')) +
        digits(3) + arrayOf(ruleOf(')'), ruleOf(' ')) + digits(3) + arrayOf(ruleOf('-')) +
        digits(2) + arrayOf(ruleOf('-')) + digits(2)
}
