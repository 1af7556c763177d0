/*
 * Extra data for a chase-back notification, holding its cut-off in seconds.
 */
package com.selrivio.water.sort.puzzle.model

data class ChaseBackPushNotificationData(
    val cutOffTime: Long
) : PushNotificationData
