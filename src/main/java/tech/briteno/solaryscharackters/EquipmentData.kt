/*
 * Fixes the eleven slot ids and the order in which slot lists are returned.
 */
package tech.briteno.solaryscharackters

val equipmentSlotIds = listOf(
    "helmet",
    "armor",
    "gloves",
    "boots",
    "ring_1",
    "ring_2",
    "jewelry_1",
    "necklace",
    "weapon_hand",
    "second_hand",
    "quiver_ammunition",
)
