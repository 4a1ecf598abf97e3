/*
 * Holds a feature text together with the level number it belongs to.
 */
package tech.briteno.solaryscharackters

data class SpeciesFeature(val level: Int, val text: String)
