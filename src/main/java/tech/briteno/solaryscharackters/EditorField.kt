/*
 * Pairs a field key and label with a max (default 100) and an optional minimum.
 */
package tech.briteno.solaryscharackters

data class EditorField(val key: String, val label: String, val max: Int = 100, val minimum: Int? = null)
