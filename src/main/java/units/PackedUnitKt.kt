/*
 * Builds PackedUnit values by OR-ing a type tag into the upper word with a float's raw bits in the
 * lower word. It also offers sp constructors, precondition checks and linear interpolation between
 * two units of the same specified type. Failed checks throw IllegalArgumentException.
 */
package units

import androidx.compose.ui.util.lerp

/**
 * Selects bits 32 to 39, where the unit type tag lives.
 */
internal const val UnitTypeMask: Long = 0xffL shl 32

@PublishedApi
internal const val UnitTypeSp: Long = 0x100000000L

/**
 * The type's rawType is already shifted into place, so it is used directly as the tag bits.
 */
fun packedUnitOf(value: Float, type: PackedUnitType): PackedUnit = pack(type.rawType, value)

/**
 * The Double is narrowed to Float before packing, so precision beyond Float is lost.
 */
inline fun Double.sp(): PackedUnit = pack(UnitTypeSp, toFloat())

inline fun lerpUnit(start: PackedUnit, stop: PackedUnit, fraction: Float): PackedUnit {
    checkSameType(start, stop)

    // Only the floats are interpolated and start's type bits are kept, so 10.sp to 20.sp at
    // fraction 0.25 gives 12.5.sp.
    return pack(start.typeBits(), lerp(start.value, stop.value, fraction))
}

@PublishedApi
internal fun checkNotUnspecified(unit: PackedUnit) {
    // A zero tag means unspecified, whatever the float holds.
    if (unit.typeBits() == 0L) {
        failPrecondition("Cannot perform operation for Unspecified type.")
    }
}

@PublishedApi
internal fun checkSameType(a: PackedUnit, b: PackedUnit) {
    // The check fails if either side is unspecified, before the types are compared.
    if (!(a.typeBits() != 0L && b.typeBits() != 0L)) {
        failPrecondition("Cannot perform operation for Unspecified type.")
    }
    if (a.getType() != b.getType()) {
        failPrecondition("Cannot perform operation for ${a.getType()} and ${b.getType()}")
    }
}

inline fun Float.sp(): PackedUnit = pack(UnitTypeSp, this)
inline fun Int.sp(): PackedUnit = pack(UnitTypeSp, toFloat())

// Unit type bits in the upper word, raw float bits in the lower word.
@PublishedApi
internal fun pack(unitType: Long, v: Float): PackedUnit = PackedUnit(
    unitType or (v.toRawBits().toLong() and 0xffffffffL)
)

@PublishedApi
internal fun failPrecondition(message: String): Nothing = throw IllegalArgumentException(message)
