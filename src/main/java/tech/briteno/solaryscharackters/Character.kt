package tech.briteno.solaryscharackters

/**
 * Zero gets a plus sign: 0 gives "+0", 3 gives "+3", -2 gives "-2".
 */
fun signed(value: Int): String = if (value >= 0) "+$value" else "$value"
