/*
 * Request bodies for connect (genders as strings) and disconnect (nullable token and user id).
 */
package kr.jungrammer.common.chatting.http

class ConnectForm(val selfGender: String, val preferGender: String)

class DisconnectForm(val token: String?, val userId: String?)
