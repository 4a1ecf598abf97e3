/*
 * Immutable snapshot of equipment state whose defaults describe an inactive, empty state with no
 * character, selection, preview or error.
 */
package tech.briteno.solaryscharackters

/**
 * toString prints only the loading and saving flags and leaves out ids, names, slots and messages.
 */
data class EquipmentState(val active:Boolean=false,val characterId:String?=null,val characterName:String="",val slots:List<EquipmentSlot> =emptyList(),val entries:List<InventoryItem> =emptyList(),val selected:String?=null,val preview:String?=null,val loading:Boolean=false,val saving:Boolean=false,val ready:Boolean=false,val error:String?=null,val message:String?=null) { override fun toString()="EquipmentState(loading=$loading,saving=$saving)" }
