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
    val isDm: Boolean get() = role == ""
}
