package tech.briteno.solaryscharackters

import android.content.Context
import java.net.URI

object BetaEndpoint43 {
    @Volatile
    var current = "http://127.0.0.1:18087"
        private set

    fun load(context: Context) {
        current =
            runCatching {
                validate(
                    context.getSharedPreferences("beta43", Context.MODE_PRIVATE)
                        .getString("endpoint", current)!!,
                )
            }.getOrDefault("http://127.0.0.1:18087")
    }

    fun save(
        context: Context,
        value: String,
    ) {
        val next = validate(value)
        check(
            context.getSharedPreferences("beta43", Context.MODE_PRIVATE)
                .edit()
                .putString("endpoint", next)
                .commit(),
        )
        current = next
    }

    fun validate(
        value: String,
        approvedHosts: Set<String> =
            BuildConfig.PRIVATE_HTTPS_HOSTS
                .split(',')
                .filter(String::isNotBlank)
                .toSet(),
    ): String {
        val uri = URI(value.trim().trimEnd('/'))
        val host = uri.host ?: error("Host erforderlich")
        require(
            uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                uri.path.isNullOrEmpty(),
        )
        val parts =
            host
                .split('.')
                .map { part ->
                    part.toIntOrNull()
                        ?: -1
                }
        val ipv4 = parts.size == 4 && parts.all { it in 0..255 }
        val loopback = host == "127.0.0.1"
        // Loopback and private-range IPv4 hosts are accepted without being approved
        val local =
            ipv4 &&
                (
                    loopback ||
                        parts[0] == 10 ||
                        parts[0] == 192 && parts[1] == 168 ||
                        parts[0] == 172 && parts[1] in 16..31
                    )
        val hostRegex =
            Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
        val approvedHost =
            !ipv4 && host == host.lowercase() && host in approvedHosts &&
                host.length <= 253 &&
                host.split('.').all(hostRegex::matches)
        require(local || approvedHost)
        require(uri.port in 1..65535 || approvedHost && uri.port == -1)
        require(uri.scheme == "https" || loopback && uri.scheme == "http")
        return uri.toASCIIString()
    }
}
