/*
 * A marker action that carries a single deeplink value.
 */
package actions2

import app.deeplink.Deeplink

class DeeplinkAction(val deeplink: Deeplink) : ActionMarker
