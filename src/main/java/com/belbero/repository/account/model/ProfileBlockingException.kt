package com.belbero.repository.account.model

/**
 * IllegalStateException subclass with no message; callers can tell it apart only by its type.
 */
class ProfileBlockingException: IllegalStateException()
