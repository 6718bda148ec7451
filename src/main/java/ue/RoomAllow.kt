/*
 * Bus events: a room was allowed (with its id), and allowing has finished.
 */
package ue

class RoomAllowEvent(val roomId: String?)

class RoomAllowDone
