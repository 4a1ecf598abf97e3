/*
 * Immutable parsed row that keeps its raw JSON text next to the extracted fields.
 */
package tech.briteno.solaryscharackters

data class LifeRow(val id: String, val version: Int, val kind: String, val status: String, val data: Map<String, String>, val raw: String)
