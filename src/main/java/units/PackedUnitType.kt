/*
 * Names the three unit type tags as Long values already shifted to bit 32, so rawType can be OR-ed
 * straight into a PackedUnit.
 */
package units

@JvmInline
value class PackedUnitType private constructor(val rawType: Long) {
    companion object {
        val unspecified = PackedUnitType(0)
        val sp = PackedUnitType(0x100000000)
        val em = PackedUnitType(0x200000000)
    }

    override fun toString() = when (this) {
        unspecified -> "Unspecified"
        sp -> "Sp"
        em -> "Em"
        else -> "Invalid"
    }
}
