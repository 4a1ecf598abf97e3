package tech.briteno.solaryscharackters

/**
 * The extension form of signed(value), e.g. 3.signed() gives "+3" and (-1).signed() gives "-1".
 */
fun Int.signed(): String = signed(this)
