/*
 * One labelled text row, used for rule sections and bases.
 */
package tech.briteno.solaryscharackters

data class RuleLine(
    val label: String,
    val text: String,
)
