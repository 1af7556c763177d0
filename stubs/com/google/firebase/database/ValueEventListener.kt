// Stand-in for Firebase Realtime Database's ValueEventListener (called on the main thread).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
