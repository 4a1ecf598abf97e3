package tech.briteno.solaryscharackters

// ITEM edits a private template, ADD puts a template into the inventory, ENTRY edits an entry.
enum class ItemFormKind { ITEM, ADD, ENTRY }
