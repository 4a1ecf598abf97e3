/*
 * Decides whether an item profile in JSON belongs to a filter pair of type and subtype. It
 * compares the profile's type, category and name with fixed keywords. Every text check is a
 * case-sensitive equality or substring test on optString values.
 */
package tech.briteno.solaryscharackters

import org.json.JSONObject

/** Whether the item profile falls under the given type and subtype. */
internal fun profileMatches(profile: JSONObject, type: String, subtype: String): Boolean {
    // A missing key reads as an empty string, so it never contains a keyword.
    val category = profile.optString("category")
    // Only the consumable and utility branches read name. One item can match several utility
    // subtypes, for example "Flask of Oil", which contains both "Oil" and "Flask".
    val name = profile.optString("name")
    // This is the profile's own "type" key. Every branch compares it with the filter type except
    // consumable potion and ration.
    val source = profile.optString("type")
    // A versatile weapon without the Two-Handed property matches both one-handed and two-handed.
    // Consumable skips the type check except for its "other" subtype. Unknown types or subtypes
    // return false.
    return when (type) {
        "weapon" -> source == "weapon" && when (subtype) {
            "one_handed" -> !category.contains("Ranged") && !profile.optString("properties").contains("Two-Handed")
            "two_handed" -> !category.contains("Ranged") && (profile.optString("properties").contains("Two-Handed") || !profile.isNull("versatile"))
            "ranged" -> category.contains("Ranged")
            "other" -> true
            else -> false
        }
        "armor" -> source == "armor" && category == when (subtype) { "light" -> "Light Armor"; "medium" -> "Medium Armor"; "heavy" -> "Heavy Armor"; else -> "" }
        "shield" -> source == "shield" && subtype == "large"
        "tool" -> source == "tool" && when (subtype) { "craft" -> category !in setOf("Musical Instrument", "Gaming Set"); "game" -> category == "Gaming Set"; "instrument" -> category == "Musical Instrument"; "other" -> true; else -> false }
        "consumable" -> when (subtype) { "potion" -> name.contains("Potion"); "ration" -> name.contains("Rations"); "other" -> source in setOf("gear", "ammunition"); else -> false }
        "utility" -> source == "gear" && when (subtype) { "light" -> listOf("Lamp", "Lantern", "Torch", "Candle", "Oil").any(name::contains); "container" -> listOf("Backpack", "Bag", "Barrel", "Basket", "Bottle", "Bucket", "Chest", "Flask", "Jug", "Pouch", "Sack", "Vial", "Waterskin").any(name::contains); "other" -> true; else -> false }
        "other" -> source == "gear"
        else -> false
    }
}
