/*
 * Stores message drafts as UTF-8 bytes in an ImageDraft. Each key is built from a SHA-256 hash of
 * the binding, so the binding text is never used as a key.
 */
package tech.briteno.solaryscharackters

import android.content.Context

import java.security.MessageDigest

class MessageDraft(context: Context) : MessageDraftStore {
    private val vault = ImageDraft(context)
    override fun save(binding: String, payload: String) {
        // The limit counts UTF-8 bytes, not characters; larger drafts throw instead of saving.
        require(payload.toByteArray().size <= 65_536)
        vault.save(key(binding), payload.toByteArray())
    }
    override fun restore(binding: String): String? {
        // A missing draft returns null before the size check runs.
        val value = vault.restore(key(binding)) ?: return null
        // A stored value over the limit throws rather than returning null.
        require(value.size <= 65_536)
        return value.toString(Charsets.UTF_8)
    }
    /**
     * Discard hashes the binding the same way as save, so it removes exactly what save wrote.
     */
    override fun discard(binding: String) = vault.discard(key(binding))
    // Storage key is the hex SHA-256 of the binding.
    private fun key(binding: String) = "message49:" + MessageDigest.getInstance("SHA-256")
        .digest(binding.toByteArray()).joinToString("") { "%02x".format(it) }
}
