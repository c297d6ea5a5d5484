package textformat

import charrules.CharRule

/**
 * Text typed into a mask of [CharRule]s. Appended characters fill the free places in order;
 * fixed characters are written as they are reached, and an appended character equal to the fixed
 * one at the current place is taken as that character. Characters that fit nowhere are dropped.
 */
class TextBuffer private constructor(private val rules: List<CharRule>) {

    private val text = StringBuilder()

    fun append(string: String) {
        for (char in string) {
            var index = text.length
            // Fixed characters are written until a free place is reached.
            while (index < rules.size && rules[index].fixed != null) {
                val fixed = rules[index].fixed!!
                text.append(fixed)
                index++
                if (fixed == char) break
            }
            if (index > 0 && rules[index - 1].fixed == char && text.length == index) continue
            if (index < rules.size && rules[index].accepts(char)) text.append(char)
        }
    }

    fun clear() {
        text.clear()
    }

    override fun toString(): String = text.toString()

    companion object {
        fun of(rules: Array<CharRule>): TextBuffer = TextBuffer(rules.toList())
    }
}
