/*
 * A socket path of the form /path/token; for example, devicePath("t") gives "/device/t".
 */
package app.socket2

class DevicePath(private val path: String, private val token: String) : RequestPath {

    override fun toPath() = "/$path/$token"
}
