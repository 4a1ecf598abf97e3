/*
 * Each formatter is built on every call, so no SimpleDateFormat instance is ever shared between
 * threads.
 */
package tech.briteno.solaryscharackters

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Converts between the ISO format and the readable one, with strict parsing that refuses invalid dates.
internal object SessionDate {
    /**
     * XXX reads and writes an offset such as Z or +02:00.
     */
    private fun iso() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply { isLenient = false }

    /**
     * Uses the default time zone, so display and encode depend on the device's zone.
     */
    private fun friendly() = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).apply {
        isLenient = false
    }

    private fun strict(format: SimpleDateFormat, value: String): Date? {
        val position = ParsePosition(0)
        // Trailing input is rejected: the parse counts only when the whole string is consumed.
        return format.parse(value, position)?.takeIf { position.index == value.length }
    }

    private fun parseIso(value: String): Date? {
        if (!Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})").matches(value)) return null
        // Fractional seconds are stripped before parsing, since the pattern has no fraction field.
        return strict(iso(), value.replace(Regex("\\.\\d+(?=Z|[+-])"), ""))
    }

    fun now() = friendly().format(Date())

    /**
     * Input that is not valid ISO is shown unchanged.
     */
    fun display(value: String) = parseIso(value)?.let(friendly()::format) ?: value

    /**
     * ISO input passes through unchanged, a dd.MM.yyyy HH:mm value becomes ISO, and anything else
     * yields null.
     */
    fun encode(value: String) = if (parseIso(value) != null) value else {
        // The regex checks only the shape. The non-lenient parse then rejects impossible days or
        // hours, and the output carries the device zone's offset.
        if (!Regex("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}").matches(value)) null
        else strict(friendly(), value)?.let(iso()::format)
    }
}
