/*
 * Stores a float and its unit type in one Long, with the type tag in bits 32 to 39 and the float's
 * raw bits in the low 32. getType shifts the tag down to index TYPES, and value rebuilds the float
 * from the low word.
 */
package units

@JvmInline
value class PackedUnit internal constructor(val packedValue: Long) {
    companion object {
        /**
         * Type bits of zero mark the unit as unspecified, with NaN as its float.
         */
        val unspecified = pack(0L, Float.NaN)

        /** Contains, in order, unspecified, sp and em. */
        private val TYPES =
            arrayOf(
                PackedUnitType.unspecified,
                PackedUnitType.sp,
                PackedUnitType.em,
            )
    }

    fun getType(): PackedUnitType {
        // For sp the tag 0x100000000 shifts down to index 1, and em's 0x200000000 gives 2.
        val index = (typeBits() ushr 32).toInt()

        return TYPES[index]
    }

    fun typeBits(): Long = packedValue and UnitTypeMask

    val value: Float
        get() = packedValue.unpackFloat()

    private inline fun Long.unpackFloat(): Float = Float.fromBits((this and 0xffffffff).toInt())

    override fun toString(): String = when(getType()) {
        PackedUnitType.unspecified -> "Unspecified"
        PackedUnitType.sp -> "${value}.sp"
        PackedUnitType.em -> "${value}.em"
        else -> "Invalid"
    }
}
