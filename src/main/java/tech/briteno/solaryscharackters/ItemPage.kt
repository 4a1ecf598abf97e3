/*
 * Lists the six page values CATALOG, PICK, INVENTORY, ITEM, ENTRY and FORM.
 */
package tech.briteno.solaryscharackters

enum class ItemPage { CATALOG, PICK, INVENTORY, ITEM, ENTRY, FORM }
