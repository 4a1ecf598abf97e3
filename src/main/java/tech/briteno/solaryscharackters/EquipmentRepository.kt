/*
 * Declares suspending calls that list a character's equipment slots and update one; preview
 * returns null unless an implementation overrides it.
 */
package tech.briteno.solaryscharackters

interface EquipmentRepository { suspend fun slots(token:String,characterId:String):List<EquipmentSlot>; suspend fun put(token:String,characterId:String,slot:String,target:String?,expected:String?):EquipmentSlot; suspend fun preview(token:String,characterId:String):String?=null }
