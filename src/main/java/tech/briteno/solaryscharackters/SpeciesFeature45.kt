package tech.briteno.solaryscharackters

/**
 * level accepts any Int, including zero and negative values.
 */
data class SpeciesFeature45(val level: Int, val text: String)
