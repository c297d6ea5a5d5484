package fetch

import A4.I_2
import A4.t_2
import R4.u_2
import Y4.l_2
import Y4.w_2
import okio.Path.Companion.toPath
import okio.openZip

class JarUriFetcher(
    private val uri: I_2,
    private val options: u_2
) : Fetcher {
    override suspend fun fetch(): FetchResult {
        // A missing path becomes "", which has no '!' and so fails below.
        val path = uri.b().orEmpty()
        // The first '!' splits the path: "/a/b.jar!/img/x.png" gives the archive "/a/b.jar" and
        // the entry "/img/x.png".
        val separatorIndex = path.indexOf('!')
        if (separatorIndex == -1) {
            error("Invalid jar:file URI: $uri")
        }

        val jarFilePath = path.substring(startIndex = 0, endIndex = separatorIndex)
        val jarFileSource = jarFilePath.toPath()

        // The entry path is opened inside the archive's file system, not the disk file system.
        val resourcePath = path.substring(startIndex = separatorIndex + 1, endIndex = path.length)
        val resourceSource = resourcePath.toPath()
        return SourceFetchResult(
            source = E4.u_2.d(
                resourceSource,
                options.g().openZip(jarFileSource)
            ),
            mimeType = w_2.a.a(l_2.e(resourceSource)),
            dataSource = E4.f_2.DISK
        )
    }

    class JarUriFactory : Fetcher.FetcherFactory<I_2> {

        override fun create(data: I_2, options: u_2, imageLoader: t_2): Fetcher? {
            if (!isJarFile(data)) {
                return null
            }
            return JarUriFetcher(data, options)
        }

        private fun isJarFile(data: I_2): Boolean {
            // Only the exact, case-sensitive string "jar:file" is accepted.
            return data.c() == "jar:file"
        }
    }
}
