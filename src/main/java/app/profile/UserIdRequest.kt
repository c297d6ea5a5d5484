/*
 * Boolean LoadTask keyed by user id; ScreenState.Content holds one as canWriteMessage.
 */
package app.profile

import loaders.chat.LoadTask

class UserIdRequest(val userId: Long) : LoadTask<Boolean>()
