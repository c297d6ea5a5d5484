/*
 * Builds a DISK SourceFetchResult from the path that J_2.d extracts, for data accepted by the
 * factory's G_2.m check, with the mime type derived from that path.
 */
package fetch

import A4.I_2
import A4.J_2
import A4.t_2
import R4.u_2
import Y4.G_2
import Y4.l_2
import Y4.w_2
import okio.Path.Companion.toPath

class FileUriFetcher(
    private val uri: I_2,
    private val options: u_2
) : Fetcher {

    override suspend fun fetch(): FetchResult {
        // A null path throws IllegalStateException with "filePath == null" instead of producing a
        // result.
        val path = checkNotNull(J_2.d(uri)) { "filePath == null" }

        val source = path.toPath()

        return SourceFetchResult(
            source = E4.u_2.d(source, options.g()),
            mimeType = w_2.a.a(l_2.e(source)),
            dataSource = E4.f_2.DISK
        )
    }

    class FileUriFactory : Fetcher.FetcherFactory<I_2> {

        override fun create(data: I_2, options: u_2, imageLoader: t_2): Fetcher? {
            if (!G_2.m(data)) {
                return null
            }
            return FileUriFetcher(data, options)
        }
    }
}
