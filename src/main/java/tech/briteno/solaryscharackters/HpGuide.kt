/*
 * Holds the die size, KON modifier, prior maximum and level for one guided HP step. total checks a
 * 2-die roll against these values and adds the gain to base.
 */
package tech.briteno.solaryscharackters

/**
 * Example: sides 6, modifier -3, base 10: roll 5 gives 12; roll 2 gives null.
 */
data class HpGuide(val sides:Int,val modifier:Int,val base:Int,val level:Int) {
    val formula get()="2W$sides ${signed(modifier)}"
    // Nur Würfe von 2 bis 2×Seiten; der Zuwachs muss mindestens 1 sein und das Ergebnis ein positiver Int.
    fun total(roll:Int):Int?=if(roll !in 2..sides*2) null else (roll.toLong()+modifier).takeIf{it>=1L}?.let{base+it}?.takeIf{it in 1L..Int.MAX_VALUE.toLong()}?.toInt()
}
