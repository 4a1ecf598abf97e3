/*
 * Groups a path, a body and a summary into one immutable value.
 */
package tech.briteno.solaryscharackters

data class CatalogPending(val path: String, val body: String, val summary: String)
