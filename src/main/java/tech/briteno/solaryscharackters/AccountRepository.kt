/*
 * Sends one named account operation with optional token and fields, returning the response body.
 */
package tech.briteno.solaryscharackters

interface AccountRepository{suspend fun submit(operation:String,token:String?,fields:Map<String,Any?>):String}
