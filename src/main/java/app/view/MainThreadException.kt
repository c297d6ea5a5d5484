/*
 * Runtime exception that assertMainThread throws when it is called off the main thread.
 */
package app.view

import android.util.AndroidRuntimeException

internal class MainThreadException(msg: String) : AndroidRuntimeException(msg)
