/*
 * Holds parsed rule text: lines, upgrade levels, notices, a source label, missing entries.
 */
package tech.briteno.solaryscharackters

data class RuleDisplay(
    val sections: List<RuleLine>,
    val bases: List<RuleLine>,
    val upgrades: List<RuleUpgrade>,
    val notice: String,
    val basisNotice: String,
    val source: String,
    val missing: List<String>,
)
