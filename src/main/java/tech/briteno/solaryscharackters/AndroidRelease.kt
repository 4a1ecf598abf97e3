/*
 * Parses and checks one update manifest for the Android build, and verifies a downloaded file
 * against it. parse reads the platforms.android object and rejects values outside fixed bounds, a
 * URL that is not on HOST, or a signer other than SIGNER. It keeps the raw text so the manifest
 * can be stored and parsed again later. The resulting release compares its version codes with an
 * installed code and checks a file's length and SHA-256 through the hash extension.
 */
package tech.briteno.solaryscharackters

import java.io.File
import java.net.URI
import java.time.Instant
import org.json.JSONObject

data class AndroidRelease(
    val code: Int,
    val minimum: Int,
    val name: String,
    val url: String,
    val sha: String,
    val signer: String,
    val size: Long,
    val changes: String,
    val published: String,
    val packageName: String,
    val raw: String,
) {
    /**
     * Both comparisons are strict: with code 60 and installed 60 there is no update, and minimum
     * 60 is required only below 60.
     */
    fun isUpdate(installed: Int): Boolean = code > installed
    fun required(installed: Int): Boolean = minimum > installed

    fun validateBytes(file: File) {
        require(file.length() == size)
        require(file.hash() == sha)
    }

    companion object {
        const val HOST = "downloads.example"
        const val SIGNER =
            "2ad4cfe20472b90fba93d97a94fbfde36ef6834ac3779691da573315c52be42d"

        /**
         * A URI syntax error is caught and yields false. Only https on HOST with the default port,
         * no user info, query or fragment, and a path such as /android/61/client.apk passes.
         */
        fun trustedUrl(value: String) = runCatching {
            val url = URI(value)
            url.scheme == "https" && url.host == HOST && url.port in setOf(-1, 443) &&
                url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null &&
                Regex("/android/[0-9]+/client\\.apk").matches(url.rawPath)
        }.getOrDefault(false)

        fun parse(raw: String, expectedPackage: String, now: Instant = Instant.now()): AndroidRelease {
            require(raw.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
            val root = JSONObject(raw)
            require(root.getInt("schema_version") == 1)
            val android = root.getJSONObject("platforms").getJSONObject("android")
            require(android.getString("channel") == "alpha")
            require(android.getString("package_name") == expectedPackage)

            val code = android.getLong("version_code")
            val minimum = android.getLong("minimum_version_code")
            // Codes are read as Long, so values of 2^31 or more are rejected here instead of
            // overflowing, which makes the later toInt calls exact; minimum may equal code but
            // never exceed it.
            require(53 <= code && code < 2147483648 && 53 <= minimum && minimum <= code)
            val size = android.getLong("size_bytes")
            // Accepts 1 through 268435456 bytes, which is at most 256 MiB.
            require(1 <= size && size < 268435457L)
            val url = android.getString("download_url")
            require(trustedUrl(url))
            val sha = android.getString("sha256").lowercase()
            require(Regex("[0-9a-f]{64}").matches(sha))
            val signer = android.getString("signer_sha256").lowercase()
            require(signer == SIGNER)
            val published = android.getString("published_at")
            // Rejects a publish time more than five minutes after now; an unparseable timestamp
            // throws DateTimeParseException.
            require(!Instant.parse(published).isAfter(now.plusSeconds(300)))

            val name = android.getString("version_name")
            val changes = android.getString("changes")
            require(1 <= name.length && name.length < 101)
            require(changes.length <= 10_000)

            return AndroidRelease(
                code.toInt(), minimum.toInt(), name, url, sha, signer, size, changes,
                published, expectedPackage, raw,
            )
        }
    }
}

/** Lowercase hex SHA-256 of the file's bytes, the form the manifest's sha256 has. */
internal fun File.hash(): String = inputStream().use { input ->
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65_536)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    digest.digest().joinToString("") { "%02x".format(it) }
}
