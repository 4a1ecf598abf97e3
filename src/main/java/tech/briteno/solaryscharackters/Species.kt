/*
 * Holds the fixed list of thirteen species names, sorted alphabetically; the list is read-only.
 */
package tech.briteno.solaryscharackters

val canonicalSpecies: List<String> = listOf(
    "Dragonkind",
    "Dunkelelfen",
    "Gnome",
    "Hadozee",
    "Harengon",
    "Hochelfen",
    "Leonin",
    "Menschen",
    "Tabaxi",
    "Thri-Kreen",
    "Waldelfen",
    "Yuan-Ti",
    "Zwerge"
)
