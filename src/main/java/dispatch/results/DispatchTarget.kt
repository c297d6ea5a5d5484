package dispatch.results

import coil3.target.Target

/**
 * Receives dispatch results through the Target methods onSuccess and onError.
 */
interface DispatchTarget : Target
