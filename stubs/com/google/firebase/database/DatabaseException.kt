// Stand-in for Firebase Realtime Database's DatabaseException: thrown when data cannot be mapped.
package com.google.firebase.database

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
