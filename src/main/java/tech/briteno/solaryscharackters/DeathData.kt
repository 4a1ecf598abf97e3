/*
 * Two fixed German user-facing texts for the death feature, held as compile-time constants and
 * inlined wherever they are used.
 */
package tech.briteno.solaryscharackters

/**
 * States that final death differs from 0 HP, stays archived, and that resurrection needs DM
 * confirmation.
 */
const val deathConsequences = "Endgültiger Tod ist nicht dasselbe wie 0 HP, Bewusstlosigkeit oder ein vorübergehender Zustand. Der Todesfall und sein letzter Stand bleiben dauerhaft im Archiv. Eine regelkonforme Wiederbelebung erfordert eine ausdrückliche DM-Bestätigung; sie entfernt den Todesfall nicht. Das private Original bleibt unverändert. Es werden keine Gegenstände, Erfahrung, Fähigkeiten oder Questansprüche übertragen."

/**
 * Explains that a replacement copy comes from another own original and inherits nothing.
 */
const val newCopyAfterDeath = "Eine neue unabhängige Kampagnenkopie entsteht aus einem anderen eigenen Original. Verstorbene Kopien bleiben im Archiv. Es wird nichts vom verstorbenen Charakter übertragen; gewählte Inventar-/Ausrüstungsoptionen betreffen ausschließlich das neu ausgewählte private Original."
