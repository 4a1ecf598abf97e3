/*
 * Bundles skills mapped to integers, the open choices and a list of blocked strings.
 */
package tech.briteno.solaryscharackters

data class SpeciesResult(
    val skills: Map<String, Int>,
    val choices: List<SpeciesChoice>,
    val blocked: List<String>
)
