package com.selrivio.water.sort.puzzle.model

/** The parsed JSON extras of a push notification; each notification type has its own kind. */
interface PushNotificationData
