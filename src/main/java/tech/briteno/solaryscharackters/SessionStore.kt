/*
 * Saves one login as a UTF-8 JSON record of server, username and token in the vault under one
 * binding string. It restores that record only for the matching server.
 */
package tech.briteno.solaryscharackters

import android.content.Context
import org.json.JSONObject

// Keeps the session token only in the local vault, under a fixed purpose key.
internal class SessionStore(context: Context) : SessionPersistence {
    private val vault = ImageDraft(context)
    private val binding = "briteno-normal-session51-encrypted-local-only"

    override fun clear() = vault.discard(binding)

    override fun save(server: String, username: String, token: String) {
        // Empty tokens and tokens over 16,384 chars throw before anything is written.
        require(token.length in 1..16_384)
        vault.save(binding, JSONObject().put("server", server).put("username", username).put("token", token).toString().toByteArray(Charsets.UTF_8))
    }

    override fun restore(server: String): Pair<String, String>? = try {
        val stored = vault.restore(binding) ?: return null
        // A record over 32,768 bytes throws here and is cleared by the catch below.
        require(stored.size <= 32_768)
        val obj = JSONObject(String(stored, Charsets.UTF_8))
        // A record saved for another server is wiped rather than returned.
        if (obj.getString("server") != server) {
            clear()
            null
        } else obj.getString("username") to obj.getString("token")
    } catch (_: Exception) {
        clear(); null
    }
}
