/*
 * Converts between hour strings with a decimal comma and whole minutes, from 0 to 8 hours.
 */
package tech.briteno.solaryscharackters

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Gives null for text that is not a number, is below 0 or above 8, or is not whole minutes: "1,25"
 * gives 75, but "0,01" gives 0.6, which intValueExact rejects.
 */
fun workMinutes(hours: String): Int? = try { val value = BigDecimal(hours.trim().replace(',', '.')); if (value < BigDecimal.ZERO || value > BigDecimal(8)) null else value.multiply(BigDecimal(60)).intValueExact() } catch (_: Exception) { null }
/**
 * 90 gives "1,5" and 120 gives "2", because the value is rounded half up to two decimals and
 * trailing zeros are stripped.
 */
fun workHours(minutes: Int): String = BigDecimal(minutes).divide(BigDecimal(60), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')
