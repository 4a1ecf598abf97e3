/*
 * Defines a fixed, read-only list of seven German craft profession names, kept in the order
 * written.
 */
package tech.briteno.solaryscharackters

val craftProfessions = listOf(
    "Alchemist", "Schmied", "Juwelier", "Schneider", "Koch", "Holzverarbeiter", "Lederer"
)
