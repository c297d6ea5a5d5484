package datapoint

/**
 * Defines how strictly operation policies must match for two operations to be considered compatible.
 */
enum class CompatibilityMode {
    /**
     * Never compatible.
     */
    NEVER,

    /**
     * Exact compatibility: all policies must match exactly by key.
     * Null keys are NOT ignored.
     */
    EXACT,

    /**
     * Relaxed compatibility: only non-null keys are compared.
     * Null keys are ignored and do not affect compatibility.
     */
    RELAXED,

    /**
     * No compatibility checking.
     * Always compatible.
     */
    DONT_GIVE_A_FUCK
}
