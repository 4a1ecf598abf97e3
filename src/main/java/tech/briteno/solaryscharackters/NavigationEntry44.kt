package tech.briteno.solaryscharackters

/**
 * Data-class equality compares the action lambda by reference, not by behaviour.
 */
data class NavigationEntry44(val label: String, val action: () -> Unit)
