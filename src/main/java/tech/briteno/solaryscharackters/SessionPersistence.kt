/*
 * Storage contract for one saved login, checked against the server on restore.
 */
package tech.briteno.solaryscharackters

interface SessionPersistence {
    /**
     * The pair is username then token; null means nothing restorable.
     */
    fun restore(server: String): Pair<String, String>?
    fun save(server: String, username: String, token: String)
    fun clear()
}
