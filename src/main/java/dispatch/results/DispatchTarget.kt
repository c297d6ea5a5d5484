package dispatch.results

import app.image2.ImageCallback

/**
 * Receives dispatch results through the ImageCallback methods onResourceReady and onLoadFailed.
 */
interface DispatchTarget : ImageCallback
