/*
 * Stores a version as an int array and compares only its first three components, with -1 standing
 * for any missing one. Equality also checks the extra components, while the isAtLeast and isAtMost
 * checks and the compatibility rule ignore them.
 */
package app.metadata

/**
 * A binary version represented as `major.minor.patch` components
 * (with optional extra components which are not used in the comparison), or without any components,
 * in which case it's taken to mean that the version is unknown.
 */
abstract class BinaryVersion(vararg numbers: Int) {
    companion object BinaryVersionCompanion

    val versionNumbers: IntArray = numbers
    val major: Int = versionNumber(0)
    val minor: Int = versionNumber(1)
    val patch: Int = versionNumber(2)

    val extraComponents: List<Int> =
        if (versionNumbers.size > 3) {
            // Construction fails with IllegalArgumentException when more than 1024 components are
            // given.
            require(versionNumbers.size <= 1024) {
                val length = versionNumbers.size
                "BinaryVersion with length more than 1024 are not supported. Provided length $length."
            }
            versionNumbers.asList().subList(3, versionNumbers.size).toList()
        } else {
            emptyList<Int>()
        }

    /**
     * Missing components read as -1, so an empty version sorts below any version with non-negative
     * numbers.
     */
    private fun versionNumber(index: Int): Int = versionNumbers.getOrNull(index) ?: -1

    /**
     * Returns true if this version is greater than or equal to the given one.
     */
    fun isAtLeast(major: Int, minor: Int, patch: Int): Boolean {
        // Compares one component at a time: 1.4.0 against 1.3.9 is decided at minor, where 4 > 3
        // gives true. Patch is reached only when major and minor are equal.
        return when {
            this.major > major -> true
            this.major < major -> false

            this.minor > minor -> true
            this.minor < minor -> false

            else -> this.patch >= patch
        }
    }

    fun isAtLeastVersion(version: BinaryVersion): Boolean {
        return isAtLeast(version.major, version.minor, version.patch)
    }

    fun isAtMost(major: Int, minor: Int, patch: Int): Boolean {
        return when {
            this.major < major -> true
            this.major > major -> false

            this.minor < minor -> true
            this.minor > minor -> false

            else -> this.patch <= patch
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || javaClass != other.javaClass) return false
        val o = other as BinaryVersion
        return major == o.major &&
                minor == o.minor &&
                patch == o.patch &&
                extraComponents == o.extraComponents
    }

    /**
     * With major 0 the minors must match exactly. Otherwise the majors must match and this minor
     * may not exceed ourVersion's, so 1.2 is compatible with 1.5 but not with 1.1 or 2.2.
     */
    protected fun isCompatibleWith(ourVersion: BinaryVersion): Boolean {
        return if (major == 0) {
            ourVersion.major == 0 && minor == ourVersion.minor
        } else {
            major == ourVersion.major && minor <= ourVersion.minor
        }
    }

    override fun hashCode(): Int {
        var result = major
        result += 31 * result + minor
        result += 31 * result + patch
        result += 31 * result + extraComponents.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints the components up to the first -1, so [1, 9, -1, 3] prints as 1.9. An empty
        // result returns unknown.
        return versionNumbers
            .takeWhile { it != -1 }
            .ifEmpty { return "unknown" }
            .joinToString(separator = ".")
    }
}
