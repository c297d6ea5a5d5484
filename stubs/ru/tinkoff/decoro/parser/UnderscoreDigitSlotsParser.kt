// Stand-in for the decoro input-mask library (ru.tinkoff.decoro), which the registry does not
// serve. Own code: '_' in a mask string is a digit slot, any other character is fixed.
package ru.tinkoff.decoro.parser

import ru.tinkoff.decoro.slots.Slot

class UnderscoreDigitSlotsParser {

    fun parseSlots(rawMask: CharSequence): Array<Slot> =
        rawMask.map { if (it == '_') Slot.digit() else Slot.hardcoded(it) }.toTypedArray()
}
