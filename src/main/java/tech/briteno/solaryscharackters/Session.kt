/*
 * Keeps the one current login and returns access tokens, refreshing the stored one when it nears
 * expiry. start and clear swap state under the lifecycle lock and bump generation. access and
 * accessAt hold the rotation lock, so only one refresh runs at a time. A refresh first stores the
 * login without its refresh token, then exchanges that token. It installs the new login only if
 * generation did not change meanwhile.
 */
package tech.briteno.solaryscharackters

import android.util.Base64
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

// Sessions that cannot be revived. Each clear or replacement invalidates concurrent changes,
// while the network exchange runs outside the lifecycle lock and cannot be persisted late.
object Session {
    /**
     * Volatile so id can read it without a lock.
     */
    @Volatile private var current: Login? = null
    private var persist: ((Login) -> Unit)? = null
    /**
     * The access token given at start. Refreshes never update it, so a caller still holding it is
     * still matched to this session.
     */
    @Volatile private var rootToken: String? = null
    private val lifecycle = Any(); private val rotation = Any()
    // 64-bit session generation counter.
    private val generation = AtomicLong()
    /**
     * With save null, refreshed logins are kept in memory only.
     */
    fun start(value: Login, save: ((Login) -> Unit)?) = synchronized(lifecycle) {
        generation.incrementAndGet(); current = value; rootToken = value.access; persist = save
    }
    fun clear() = synchronized(lifecycle) { generation.incrementAndGet(); current = null; rootToken = null; persist = null }
    fun id() = current?.id
    fun access(token: String, refresh: (String) -> Login): String {
        // Reading the login AND any exchange hold one global access lock: a single refresh, then
        // persisting, bound to a generation with no session ABA.
        synchronized(rotation) {
            // Without a login, the caller's token comes back as is.
            val session = current ?: return token
            if (token != rootToken && token != session.access) return token // isolated key: never a global refresh
            // exp is read from the middle dot-separated segment, base64url-decoded; any parse
            // failure returns the stored access without refreshing.
            val exp = try {
                JSONObject(
                    String(
                        Base64.decode(session.access.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP),
                        Charsets.UTF_8,
                    ),
                ).getLong("exp")
            } catch (_: Exception) { return session.access }
            // Passes the caller's token, which accessAt returns unchanged if the session is gone
            // by then.
            return accessAt(token, exp, refresh)
        }
    }

    internal fun accessAt(token: String, exp: Long, refresh: (String) -> Login): String {
        var output = token
        // The rotation lock is reentrant here, since access already holds it when calling in.
        synchronized(rotation) {
            val session = current ?: return@synchronized
            if (token != rootToken && token != session.access) return@synchronized // isolated key: never a global refresh
            // exp is in seconds and refresh starts 30 s early: with now at 1000, exp 1030
            // refreshes, exp 1031 does not.
            if (exp > System.currentTimeMillis() / 1000 + 30) {
                output = session.access
                return@synchronized
            }
            // A refresh whose exchange threw leaves the stored login without a refresh token.
            // Every later refresh then ends in 401 until start runs again.
            val oldRefresh = session.refresh ?: throw ApiException(401)
            val snapshot = generation.get()
            // The refresh token is dropped and persisted before the exchange, so a crash mid-call
            // never replays it.
            synchronized(lifecycle) { if (snapshot != generation.get()) throw ApiException(401); val invalid = session.copy(refresh = null); current = invalid; persist?.invoke(invalid) }
            // The exchange holds only the rotation lock, so other callers of access wait for it
            // while start and clear can still run.
            val next = refresh(oldRefresh)
            // A clear or start during the exchange bumps generation, so the new login is discarded
            // with 401.
            synchronized(lifecycle) { if (snapshot != generation.get()) throw ApiException(401); persist?.invoke(next); current = next }
            output = next.access
        }
        return output
    }
}
