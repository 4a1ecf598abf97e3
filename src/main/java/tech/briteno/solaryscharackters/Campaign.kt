package tech.briteno.solaryscharackters

data class Campaign(
    val id: String,
    val name: String,
    val description: String,
    val role: String,
    val createdAt: String,
    val status: String = "active",
    val progressionMode: String = "",
) {
    val isDm: Boolean get() = role == "dm"
}

/**
 * The screens and controllers ask isDm() as a call; it is the property.
 */
fun Campaign.isDm() = isDm
