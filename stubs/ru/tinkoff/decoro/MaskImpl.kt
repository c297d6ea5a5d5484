// Stand-in for the decoro input-mask library (ru.tinkoff.decoro), which the registry does not
// serve. Own code: a terminated mask (no input past its last slot) that formats typed text.
package ru.tinkoff.decoro

import ru.tinkoff.decoro.slots.Slot

class MaskImpl private constructor(private val slots: Array<Slot>) {

    /**
     * Puts the digits of [input] into the digit slots in order; fixed characters are written as
     * soon as the input reaches them. Stops at the last slot or when the digits run out.
     */
    fun format(input: CharSequence): String {
        val digits = input.filter { it.isDigit() }
        val out = StringBuilder()
        var next = 0
        for (slot in slots) {
            val fixed = slot.fixed
            if (fixed != null) {
                if (next >= digits.length) break
                out.append(fixed)
            } else {
                if (next >= digits.length) break
                out.append(digits[next++])
            }
        }
        return out.toString()
    }

    companion object {
        @JvmStatic
        fun createTerminated(slots: Array<Slot>) = MaskImpl(slots)
    }
}
