/*
 * Checks registration input in a fixed order and returns the first failing rule as a German
 * message, or null when all pass.
 */
package tech.briteno.solaryscharackters

object RegistrationPolicy {
    fun validate(username:String,password:String,confirmation:String): String? = when {
        // Counts code points of the trimmed name, so "ab " trims to two and fails.
        username.trim().codePointCount(0,username.trim().length) !in 3..50 -> "Benutzername: 3–50 Zeichen."
        // Any other character fails, including spaces inside the trimmed name.
        username.trim().anyCodePoint { cp ->
            !(Character.isLetter(cp) || Character.getType(cp).let { it == Character.DECIMAL_DIGIT_NUMBER.toInt() || it == Character.LETTER_NUMBER.toInt() || it == Character.OTHER_NUMBER.toInt() } || cp in listOf('.'.code, '-'.code, '_'.code))
        } -> "Nur Buchstaben, Zahlen, Punkt, Bindestrich und Unterstrich erlaubt."
        // The password is not trimmed, so surrounding spaces count toward its length.
        password.codePointCount(0,password.length) !in 15..200 -> "Passwort: 15–200 Zeichen."
        password != confirmation -> "Die Passwörter stimmen nicht überein."
        else -> null
    }

    // Walks full code points so characters outside the BMP are checked as a whole.
    private fun String.anyCodePoint(predicate: (Int) -> Boolean): Boolean {
        var index = 0
        while (index < length) {
            val cp = codePointAt(index)
            if (predicate(cp)) return true
            index += Character.charCount(cp)
        }
        return false
    }
}
