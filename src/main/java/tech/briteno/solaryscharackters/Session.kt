package tech.briteno.solaryscharackters

import android.util.Base64
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

// sessions non résurrectionnelles. Chaque clear/remplacement invalide les mutations
// concurrentes, tandis que l’échange réseau s’exécute hors du verrou de cycle de vie et ne peut être persisté tardivement.
object Session {
    @Volatile private var current: Login? = null
    private var persist: ((Login) -> Unit)? = null
    @Volatile private var rootToken: String? = null
    private val lifecycle = Any(); private val rotation = Any()
    // compteur 64 bits de génération de session.
    private val generation = AtomicLong()
    fun start(value: Login, save: ((Login) -> Unit)?) = synchronized(lifecycle) {
        generation.incrementAndGet(); current = value; rootToken = value.access; persist = save
    }
    fun clear() = synchronized(lifecycle) { generation.incrementAndGet(); current = null; rootToken = null; persist = null }
    fun id() = current?.id
    fun access(token: String, refresh: (String) -> Login): String {
        // lecture de connexion ET éventuel échange possèdent un verrou d’accès global unique : un seul
        // refresh puis persistance, liées à une génération sans aucun ABA de session.
        synchronized(rotation) {
            val session = current ?: return token
            if (token != rootToken && token != session.access) return token // clé isolée : jamais de refresh global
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
            return accessAt(token, exp, refresh)
        }
    }

    internal fun accessAt(token: String, exp: Long, refresh: (String) -> Login): String {
        var output = token
        // The rotation lock is reentrant here, since access already holds it when calling in.
        synchronized(rotation) {
            val session = current ?: return@synchronized
            if (token != rootToken && token != session.access) return@synchronized // clé isolée : jamais de refresh global
            // exp is in seconds and refresh starts 30 s early: with now at 1000, exp 1030
            // refreshes, exp 1031 does not.
            if (exp > System.currentTimeMillis() / 1000 + 30) {
                output = session.access
                return@synchronized
            }
            val oldRefresh = session.refresh ?: throw ApiException(401)
            val snapshot = generation.get()
            // The refresh token is dropped and persisted before the exchange, so a crash mid-call
            // never replays it.
            synchronized(lifecycle) { if (snapshot != generation.get()) throw ApiException(401); val invalid = session.copy(refresh = null); current = invalid; persist?.invoke(invalid) }
            val next = refresh(oldRefresh)
            // A clear or start during the exchange bumps generation, so the new login is discarded
            // with 401.
            synchronized(lifecycle) { if (snapshot != generation.get()) throw ApiException(401); persist?.invoke(next); current = next }
            output = next.access
        }
        return output
    }
}
