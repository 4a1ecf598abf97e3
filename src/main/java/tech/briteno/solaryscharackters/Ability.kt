/*
 * Immutable record of one ability: key, labels, score and modifier.
 */
package tech.briteno.solaryscharackters

data class Ability(val key:String,val label:String,val shortLabel:String,val value:Int,val modifier:Int)
