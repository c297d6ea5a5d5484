package ui.nodes

// Raw float bits of the distance go to the upper 32 bits, the two flags to the lowest bits.
internal fun packBits(distance: Float, isInLayer: Boolean, isInExpandedBounds: Boolean = false) =
    distance.toRawBits().toLong() shl 32 or
        ((if (isInLayer) 0b001L else 0L) or (if (isInExpandedBounds) 0b010L else 0L))
            .and(0x00000000FFFFFFFFL)

/**
 * Distance bits sit in bits 32 to 63, isInLayer in bit 0 and isInExpandedBounds in bit 1. For
 * example, 1.0f with isInLayer alone gives 0x3F80000000000001.
 */
fun packFloatFlags(distance: Float, isInLayer: Boolean, isInExpandedBounds: Boolean): Long =
    packBits(distance, isInLayer, isInExpandedBounds)
