/*
 * Immutable value pairing a level number, a reached flag and text, compared by all three fields.
 */
package tech.briteno.solaryscharackters

data class RuleUpgrade(val level: Int, val reached: Boolean, val text: String)
