/*
 * Describes each kind of push notification and how to handle it. Each type parses its extra JSON
 * into typed data, checks that the data is usable, decides whether the notification is still worth
 * showing, and builds the back stack that opens HomeActivity. Last-notification times are kept per
 * type in PreferenceStore, under a key built from the type's description.
 */
package com.selrivio.water.sort.puzzle.model

import android.content.Intent
import androidx.core.app.TaskStackBuilder
import com.google.gson.Gson
import prefs.PreferenceStore
import app.storage.CalendarUtils
import app.storage.Logger
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.view.activity.HomeActivity
import puzzle.sync.PuzzleManager

enum class FirebasePushNotificationType(
    val id: Int,
    val description: String
) {

    CHASE_BACK(1, "CB") {
        override fun buildExtraData(json: String?): PushNotificationData? {
            // Null or empty JSON gives null, and so does JSON that Gson cannot parse, because the
            // exception is logged and swallowed.
            if (json == null || json.isEmpty()) return null
            try {
                return Gson().fromJson(
                    json, ChaseBackPushNotificationData::class.java
                )
            } catch (e: Exception) {
                Logger.logException(FirebasePushNotification::class.java.simpleName, e)
            }
            return null
        }

        override fun intent(extras: PushNotificationData) =
            TaskStackBuilder.create(SelriVioApplication.instance).apply {
                val detailIntent =
                    Intent(SelriVioApplication.instance, HomeActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Inside these apply blocks, id resolves to this type's id, 1 for
                        // CHASE_BACK.
                        putExtra("notification_id", id)
                    }
                addNextIntent(detailIntent)
            }

        // For example, a cutOffTime of 86400 seconds becomes 86,400,000 ms. The notification is
        // then valid only if the last play falls more than that long before getTodayMillis, or if
        // no play was ever recorded (0).
        override fun isValidNotification(extras: PushNotificationData): Boolean {
            val lastPlayDate = PuzzleManager.getLastPlayDate(SelriVioApplication.instance)
            return lastPlayDate == 0L || lastPlayDate < CalendarUtils.getTodayMillis() -
                    (extras as ChaseBackPushNotificationData).cutOffTime * 1000
        }

        // This must return true before isValidNotification is called, because that method casts
        // extras to ChaseBackPushNotificationData without checking. A cutOffTime of 0 counts as
        // missing.
        override fun isValidationDataAvailable(data: PushNotificationData?) =
            data != null &&
                    data is ChaseBackPushNotificationData &&
                    data.cutOffTime != 0L
    };

    abstract fun buildExtraData(json: String?): PushNotificationData?

    abstract fun intent(extras: PushNotificationData): TaskStackBuilder

    abstract fun isValidationDataAvailable(data: PushNotificationData?): Boolean

    abstract fun isValidNotification(extras: PushNotificationData): Boolean

    /**
     * The key is per type, for example last_notification_time_CB.
     */
    fun lastNotificationTime(): Long =
        PreferenceStore.getLong(
            SelriVioApplication.instance,
            "last_notification_time_$description"
        )

    /**
     * Records getTodayMillis rather than the exact moment the notification was sent.
     */
    fun saveLastNotificationTime() =
        PreferenceStore.putLong(
            SelriVioApplication.instance,
            "last_notification_time_$description",
            CalendarUtils.getTodayMillis()
        )

    companion object {
        private val types = hashMapOf<Int, FirebasePushNotificationType>()

        init {
            entries.forEach {
                types[it.id] = it
            }
        }

        // Unlike the other enum lookups in this package, an unknown type returns null instead of
        // throwing.
        fun valueOf(type: Int) = types[type]
    }
}
