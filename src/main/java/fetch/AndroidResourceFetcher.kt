/*
 * Loads android.resource data by reading an authority and a numeric id from it, choosing the
 * matching Resources object and checking the resource's TypedValue. A value whose derived mime
 * type is "text/xml" becomes a Drawable, which may be rasterized to a bitmap, and is returned as
 * an ImageFetchResult. Any other value is streamed from openRawResource as a SourceFetchResult.
 * Both results are marked DISK, and the nested factory builds a fetcher only for data whose c()
 * equals "android.resource".
 */
package fetch

import A4.I_2
import A4.J_2
import A4.t_2
import R4.p_2
import R4.u_2
import Sg.v_2
import Y4.H_2
import Y4.w_2
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import okio.buffer
import okio.source

class AndroidResourceFetcher(
    private val data: I_2,
    private val options: u_2
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // A null or blank authority throws through invalidUri, so later steps can count on a
        // non-empty package name.
        val authority = data.a()
            ?.takeIf { it.isNotBlank() }
            ?: data.invalidUri()

        // Resolve the resource id.
        val id = v_2.F0(J_2.f(data))?.toIntOrNull() ?: data.invalidUri()

        val context = options.c()

        // Fetch the resources to use for the given package.
        val resources = if (authority == context.packageName) {
            context.resources
        } else {
            // For a package other than the app's own, the package manager supplies the resources
            // and throws NameNotFoundException if that package is not installed.
            context.packageManager.getResourcesForApplication(authority)
        }

        // Passing true resolves references, so the TypedValue describes the final resource rather
        // than an alias, and its string is what the mime type is derived from.
        val typedValue = TypedValue().also { resources.getValue(id, it, true) }

        // Compute the mime type.
        val mimeType = typedValue.string
            .toString()
            .let(w_2.a::b)

        if (mimeType == "text/xml") {
            // XML resources are loaded as drawables.

            var drawable: Drawable = if (authority == context.packageName) {
                Y4.e_2.c(context, id)
            } else {
                Y4.e_2.f(context, resources, id)
            }

            val isSampled = H_2.j(drawable)
            if (isSampled) {
                // Rasterize the drawable into a bitmap.
                val image = Y4.i_2.a.a(
                    drawable,
                    p_2.r(options),
                    options.k(),
                    options.j(),
                    options.i() == S4.c_2.INEXACT
                )

                // The bitmap is wrapped with the app's own resources even when the drawable came
                // from another package.
                drawable = BitmapDrawable(context.resources, image)
            }

            val image = A4.w_2.c(drawable)
            return ImageFetchResult(image, isSampled, E4.f_2.DISK)
        } else {
            // openRawResource fills this fresh TypedValue, and its density is passed with the
            // authority and id into E4.v_2.
            val value = TypedValue()
            val updatedData = resources.openRawResource(id, value).source()
            val source = updatedData.buffer()
            return SourceFetchResult(
                source = E4.u_2.a(
                    source,
                    options.g(),
                    E4.v_2(authority, id, value.density)
                ),
                mimeType = mimeType,
                dataSource = E4.f_2.DISK
            )
        }

    }

    /**
     * Returning Nothing lets this end an elvis chain, and error throws IllegalStateException with
     * the data in its message.
     */
    private fun I_2.invalidUri(): Nothing {
        error("Invalid android.resource URI: $this")
    }

    class AndroidResourceFactory : Fetcher.FetcherFactory<I_2> {

        override fun create(data: I_2, options: u_2, imageLoader: t_2): Fetcher? {
            if (!isAndroidResource(data)) {
                return null
            }
            return AndroidResourceFetcher(data, options)
        }

        private fun isAndroidResource(data: I_2): Boolean {
            return data.c() == "android.resource"
        }
    }
}
