/*
 * Holds a target's spellbook state and decides whether an ability may be added as a choice, using
 * its mode, generation, allowed grades, known abilities and existing choices.
 */
package tech.briteno.solaryscharackters

data class Spellbook(
    val target: String,
    val generation: String?,
    val version: Int,
    val mode: String,
    val grades: List<Int>,
    val known: List<SpellAbility>,
    val choices: List<SpellChoice>,
    val cantripAllowed: Boolean = false,
    val equipmentPreview: String? = null,
    val unavailable: List<LockedSpell> = emptyList(),
) {
    fun canAdd(a: SpellAbility, selected: Set<String>): Boolean {
        val readonly = mode == "readonly"
        val generationReady = generation != null
        // The ability must already be known, and it must not yet be among the choices.
        val knownThisAbility = known.any { it.id == a.id }
        val correctGrade = a.kind == "spell" && a.grade in grades ||
            a.kind == "cantrip" && cantripAllowed
        // Cantrips share grade group 0; each group holds fewer than four picks.
        val gradeGroup = if (a.kind == "cantrip") 0 else a.grade
        val chosen = choices.any { it.ability.id == a.id }
        // Existing choices in the group plus selected known abilities in it must total under four;
        // for example, two choices and one selected known cantrip give 3, which still fits.
        val firstChoiceCapacity = choices.count { it.grade == gradeGroup } +
            known.count {
                val group = if (it.kind == "cantrip") 0 else it.grade
                selected.contains(it.id) && group == gradeGroup
            } < 4

        return !readonly && generationReady && knownThisAbility && correctGrade &&
            !chosen && firstChoiceCapacity
    }
}
