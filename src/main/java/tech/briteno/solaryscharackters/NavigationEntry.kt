/*
 * Pairs a label string with a no-argument action to run for it.
 */
package tech.briteno.solaryscharackters

data class NavigationEntry(val label: String, val action: () -> Unit)
