/*
 * Lists the completion states, each with a German display label.
 */
package tech.briteno.solaryscharackters

enum class CompletionStatus(val label: String) {
    RELEASED("Freigegeben"),
    REPORTED("Abschluss gemeldet"),
    CONFIRMED("Vom DM bestätigt"),
    FAILED("Gescheitert"),
    ABORTED("Abgebrochen"),
}
