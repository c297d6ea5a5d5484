package dispatch.results

import coil3.target.Target as ImageCallback

/**
 * Receives dispatch results through the ImageCallback methods onSuccess and onError.
 */
interface DispatchTarget : ImageCallback
