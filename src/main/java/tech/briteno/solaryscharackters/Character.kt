package tech.briteno.solaryscharackters

/**
 * Zero gets a plus sign: 0 gives "+0", 3 gives "+3", -2 gives "-2".
 */
fun signed(value: Int): String = if (value >= 0) "+$value" else "$value"

/** Receiver form of [signed], as the editor and the training panel call it. */
@JvmName("signedReceiver") fun Int.signed(): String = signed(this)
