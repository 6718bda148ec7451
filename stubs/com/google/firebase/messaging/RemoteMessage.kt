// Stand-in for a push message: its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
