/*
 * Decides whether a newer catalog item still awaits a decision.
 */
package tech.briteno.solaryscharackters

data class CatalogUpdate(val latest: CatalogItem, val selected: CatalogItem?, val decidedVersions: Set<Int>) {
    /**
     * No selection counts as version 0, so latest 3 over selected 2 is actionable unless 3 is in
     * decidedVersions.
     */
    val actionable: Boolean get() = latest.version > (selected?.version ?: 0) && latest.version !in decidedVersions
}
