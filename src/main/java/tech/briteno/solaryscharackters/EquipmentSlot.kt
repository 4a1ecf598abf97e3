/*
 * Immutable record of one equipment slot, in which entryId, total and available may be null.
 */
package tech.briteno.solaryscharackters

data class EquipmentSlot(val id:String,val label:String,val entryId:String?,val reserved:Int,val total:Int?,val available:Int?)
