/*
 * Holds one parsed history entry as produced by CopyParser.events.
 */
package tech.briteno.solaryscharackters

data class CopyEvent(val id: String, val actor: String, val version: Int, val action: String, val changes: String, val reason: String, val created: String)
