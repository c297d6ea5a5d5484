// Stand-in for the VK ID sign-in SDK's (com.vk.id) sign-in failure, which the registry does not
// serve: a failure with its description.
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    /** The sign-in could not be made. */
    class FailedApiCall(description: String) : VKIDAuthFail(description)
}
