/*
 * Stores one workshop draft record per owner by wrapping ImageDraft. The owner is hashed into a
 * prefixed key, which ImageDraft hashes again into a file name. save encodes the JSON as UTF-8 and
 * restore decodes it back. Decryption and JSON errors reach the caller.
 */
package tech.briteno.solaryscharackters

import android.content.Context

import java.security.MessageDigest

import org.json.JSONObject

/**
 * Keeps one local workshop draft per user on the device, in the private draft store. The record
 * names the draft id under "ability" and holds the controller's backup text under "payload".
 */
class ItemDraftVault(context: Context) {
    private val vault = ImageDraft(context)
    fun save(owner: String, draftId: String, payload: String) {
        val record = JSONObject().put("ability", draftId).put("payload", payload).toString()
        vault.save(key(owner), record.toByteArray(Charsets.UTF_8))
    }
    /**
     * Returns null only when no file exists. Corrupt content throws instead.
     */
    fun restore(owner: String): JSONObject? = vault.restore(key(owner))?.let { JSONObject(it.toString(Charsets.UTF_8)) }
    /**
     * Removes the owner's file. Nothing happens if no record exists.
     */
    fun discard(owner: String) = vault.discard(key(owner))
    // Storage key is the hex SHA-256 of the owner.
    private fun key(owner: String) = "workshop46:" + MessageDigest.getInstance("SHA-256")
        .digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
}
