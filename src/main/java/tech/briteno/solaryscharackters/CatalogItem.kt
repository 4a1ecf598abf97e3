/*
 * Describes one catalog entry as a value, identified by id and numbered by version.
 */
package tech.briteno.solaryscharackters

data class CatalogItem(val id: String, val version: Int, val name: String, val description: String, val category: String)
