/*
 * Pairs a choice key with the option strings offered for it.
 */
package tech.briteno.solaryscharackters

data class SpeciesChoice(val key: String, val options: List<String>)
