// Stand-in for the decoro input-mask library (ru.tinkoff.decoro), which the registry does not
// serve. Own code: a slot of a mask, either a fixed character or a place for one digit.
package ru.tinkoff.decoro.slots

class Slot(val fixed: Char?) {

    fun accepts(c: Char): Boolean = if (fixed != null) c == fixed else c.isDigit()

    companion object {
        fun digit() = Slot(null)

        fun hardcoded(c: Char) = Slot(c)
    }
}
