/*
 * Defines the six quest field keys, each with a German display label and a maximum length.
 */
package tech.briteno.solaryscharackters

val questLabels = linkedMapOf(
    "title" to "Titel",
    "quest_giver" to "Auftraggeber",
    "description" to "Beschreibung",
    "objectives" to "Ziele",
    "possible_rewards" to "Mögliche Belohnungen",
    "dm_notes" to "Private DM-Notizen"
)
/**
 * Limits are counted in Unicode code points by QuestForm.errors after trimming.
 */
val questLimits = mapOf(
    "title" to 200,
    "quest_giver" to 200,
    "description" to 10000,
    "objectives" to 5000,
    "possible_rewards" to 5000,
    "dm_notes" to 10000
)
