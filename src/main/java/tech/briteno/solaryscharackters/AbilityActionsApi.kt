/*
 * Reads and posts a target's ability actions through BritenoApi, using the caller's token.
 */
package tech.briteno.solaryscharackters

/**
 * Targets without a campaign fail require with IllegalArgumentException.
 */
class AbilityActionsApi(private val api: BritenoApi = BritenoApi()) : AbilityActionsRepository { private fun path(t:SpellTarget): String { require(t.campaign != null); return t.path() + "/ability-actions" }
 /**
  * Fetches a page of 30 entries starting at offset.
  */
 override suspend fun load(token:String,target:SpellTarget,offset:Int) = AbilityActionsParser.parse(api.itemRequest(path(target)+"?offset=$offset&limit=30",token))
 /**
  * The response is discarded.
  */
 override suspend fun write(token:String,target:SpellTarget,path:String,body:String) { api.itemRequest(path(target)+path,token,body,"POST") } }
