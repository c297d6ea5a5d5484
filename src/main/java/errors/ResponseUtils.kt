package errors

import datapoint.Result
import Hf.w_2
import io.ktor.client.plugins.ResponseException

/**
 * False for any error other than ResponseException; otherwise compares a().f() with w_2.c.U().
 */
val Result.Error<*>.isUnauthorized: Boolean
    get() = (error as? ResponseException)?.a()?.f() == w_2.c.U()
