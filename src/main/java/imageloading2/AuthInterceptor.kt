/*
 * Adds bearer-token and user-id headers to image requests whose AttachImage model asks for auth,
 * then passes them down the Coil interceptor chain; every other request proceeds unchanged.
 */
package imageloading2

import coil3.intercept.Interceptor
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageResult
import com.belbero.model.images.preset.AttachImage
import app.store.IdTokenStore

class AuthInterceptor(private val idTokenStore: IdTokenStore) : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val model = chain.request.data
        if (model !is AttachImage) return chain.proceed()
        if (!model.requiresAuth) return chain.proceed()

        // Only reached for auth images, so waiting on the token store never delays other loads.
        val idToken = idTokenStore.firstValue()

        return chain
            .withRequest(
                chain.request
                    .newBuilder()
                    .httpHeaders(
                        NetworkHeaders
                            .Builder()
                            .add("Authorization", "Bearer ${idToken.jwt}")
                            .add("user-id", idToken.id.toString())
                            .build(),
                    ).build(),
            ).proceed()
    }
}
