// Stand-in for Firebase Realtime Database's DatabaseError: the reason a read was cancelled.
package com.google.firebase.database

/**
 * Empty here: no code, message or toException, unlike the SDK's DatabaseError.
 */
class DatabaseError
