package app.ui.resources

/** What the VK ID sheet is opened with: the PKCE data of the attempt (state and code challenge). */
typealias VkAuthParams = pkce.PkceData
