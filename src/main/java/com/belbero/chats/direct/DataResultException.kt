/*
 * Exception that carries a failed Result.Error for callers to inspect.
 */
package com.belbero.chats.direct

import datapoint.Result

class DataResultException(
    val result: Result.Error<* >
) : IllegalStateException()
