package tech.briteno.solaryscharackters

/**
 * User-facing text listing what ending a campaign membership revokes and keeps.
 */
const val membershipConsequences = "Der Kampagnenzugriff endet. Bisherige Questfreigaben und offene Belohnungsansprüche werden gesperrt. Private Charaktere und bereits angenommene Gegenstände bleiben erhalten. Eine Wiederaufnahme benötigt die gezielte Zustimmung des DMs und stellt alte Freigaben nicht wieder her."
