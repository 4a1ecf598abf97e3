/*
 * Immutable record of one ability action, with its option, outcome and history.
 */
package tech.briteno.solaryscharackters

data class AbilityActionEntry(val id:String,val version:Int,val status:String,val option:AbilityOption,val note:String,val outcome:String,val history:List<String>)
