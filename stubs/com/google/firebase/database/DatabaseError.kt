// Stand-in for Firebase Realtime Database's DatabaseError: the reason a read was cancelled.
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String, val details: String = "") {

    fun toException(): DatabaseException = DatabaseException("Firebase Database error: $message")

    override fun toString(): String = "DatabaseError: $message"

    companion object {
        const val DISCONNECTED = -4
        const val PERMISSION_DENIED = -3
        const val UNAVAILABLE = -10
    }
}
