/*
 * Contract for saving, restoring and discarding text drafts by binding string.
 */
package tech.briteno.solaryscharackters

/**
 * Text drafts keyed by a binding string; restore may return null.
 */
interface MessageDraftStore {
    fun save(binding: String, payload: String)
    fun restore(binding: String): String?
    fun discard(binding: String)
}
