// Stand-in for the VK ID sign-in SDK's (com.vk.id) authorization code result, which the registry
// does not serve: the code and the device id it was issued for.
package com.vk.id.auth

class AuthCodeData(val code: String, val deviceId: String)
