// Stand-in for the app's download server (not the real one), for tests and the start: the update
// manifest and the APK it names. A test offers a release with offer(); the manifest then carries
// that file's real size and SHA-256, and the signer the app expects. The stand-in has no key of
// the maker's, so an offered APK never passes the app's package and signer checks.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object UpdateRoutes : StubRoutes {
    private const val RELEASE = "update.release"

    private class Release(val code: Int, val minimum: Int, val apk: ByteArray, val signer: String, val packageName: String)

    /** Offers [apk] as version [code] of [packageName], announced with [signer]. */
    fun offer(server: StubServer, packageName: String, signer: String, apk: ByteArray, code: Int = 60, minimum: Int = 55) {
        server.data[RELEASE] = Release(code, minimum, apk, signer, packageName)
    }

    override fun register(server: StubServer) {
        server.route("GET", "/releases.json") {
            val release = server.data[RELEASE] as Release? ?: throw StubServer.Halt(404)
            val sha = MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) }
            val android = JSONObject().put("channel", "alpha").put("package_name", release.packageName)
                .put("version_code", release.code).put("minimum_version_code", release.minimum).put("size_bytes", release.apk.size)
                .put("download_url", "https://downloads.example/android/${release.code}/client.apk").put("sha256", sha)
                .put("signer_sha256", release.signer).put("published_at", StubServer.time()).put("version_name", "Alpha ${release.code}")
                .put("changes", "Fehlerbehebungen.")
            StubServer.json(JSONObject().put("schema_version", 1).put("platforms", JSONObject().put("android", android)))
        }
        server.route("GET", "/android/{code}/client.apk") { request ->
            val release = server.data[RELEASE] as Release? ?: throw StubServer.Halt(404)
            if (request.param("code") != release.code.toString()) throw StubServer.Halt(404)
            StubServer.Response(200, contentType = "application/vnd.android.package-archive", bytes = release.apk)
        }
    }

    /**
     * The connection AppUpdater's seam openConnectionForTest hands out: the https address the
     * app names is answered by the stand-in at [base] under the same path.
     */
    fun connect(base: String): (String) -> HttpsURLConnection = { address ->
        val url = URL(address)
        StandInConnection(url, URL(base + url.path).openConnection() as HttpURLConnection)
    }

    /**
     * Unlike a real HttpsURLConnection, calls not overridden here, such as setRequestMethod or
     * getHeaderField, only touch this outer object and never reach the inner connection.
     */
    private class StandInConnection(url: URL, private val inner: HttpURLConnection) : HttpsURLConnection(url) {
        override fun connect() = inner.connect()
        override fun disconnect() = inner.disconnect()
        override fun usingProxy() = false
        /**
         * A fixed suite name and, below, an empty certificate array, where the JDK's
         * HttpsURLConnection reports the negotiated suite and the server's certificate chain.
         */
        override fun getCipherSuite() = "stand-in"
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
        override fun getResponseCode() = inner.responseCode
        override fun getInputStream(): InputStream = inner.inputStream
        override fun getOutputStream(): OutputStream = inner.outputStream
        override fun getContentLengthLong() = inner.contentLengthLong
        override fun setRequestProperty(key: String, value: String?) = inner.setRequestProperty(key, value)
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { inner.instanceFollowRedirects = followRedirects }
        override fun setConnectTimeout(timeout: Int) { inner.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { inner.readTimeout = timeout }
    }
}
