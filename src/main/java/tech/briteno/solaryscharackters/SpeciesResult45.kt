package tech.briteno.solaryscharackters

/**
 * Equality compares skills, choices and blocked by their contents.
 */
data class SpeciesResult45(
    val skills: Map<String, Int>,
    val choices: List<SpeciesChoice45>,
    val blocked: List<String>
)
