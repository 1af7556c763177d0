/*
 * Holds one push notification's display text, version bounds, type, priority and an optional extra
 * string.
 */
package com.selrivio.water.sort.puzzle.model

data class FirebasePushNotification(
    val title: String,
    val body: String,
    val summary: String,
    val minAppVersion: Int,
    val maxAppVersion: Int,
    val type: Int,
    val priority: Int,
    val primaryCTA: String,
    val extra: String?
)
