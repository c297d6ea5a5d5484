// Stand-in for the VK ID sign-in SDK's (com.vk.id) access token, which the registry does not serve.
package com.vk.id

class AccessToken(val token: String, val userID: Long)
