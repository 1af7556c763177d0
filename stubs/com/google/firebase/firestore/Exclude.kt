// Stand-in for Cloud Firestore's @Exclude: marks a property that is not written to the server (the
// Realtime Database stand-in skips getters carrying it).
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY
)
annotation class Exclude
