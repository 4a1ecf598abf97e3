/*
 * Snapshot of the account screen; toString is redacted, so printing it shows no codes, messages or
 * other fields.
 */
package tech.briteno.solaryscharackters

data class AccountState(
  val visible:Boolean=false,
  val signedIn:Boolean=false,
  val busy:Boolean=false,
  val adminInfo:String?=null,
  val codes:List<String> = emptyList(),
  val expires:String="",
  val message:String?=null,
  val uncertain:Boolean=false
){override fun toString():String="AccountState(redacted)"}
