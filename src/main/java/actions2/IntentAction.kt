package actions2

import android.content.Intent

/**
 * Streams a system intent.
 *
 * @property intent [Intent]
 */
class IntentAction(val intent: Intent) : ActionMarker
