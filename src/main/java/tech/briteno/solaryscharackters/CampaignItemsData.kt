/*
 * Validates input: quantity text as a number in 1..1000000, reason as 1..2000 trimmed code points.
 */
package tech.briteno.solaryscharackters

fun catalogQuantity(text: String) = text.takeIf { "[0-9]{1,7}".toRegex().matches(it) }?.toIntOrNull()?.takeIf { it in 1..1000000 }

fun catalogReason(text: String) = text.trim().codePointCount(0, text.trim().length) in 1..2000
