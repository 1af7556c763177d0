/*
 * Keeps the player's persistent counters and flags in PreferenceStore and fills the local puzzle
 * store through PuzzleDao. Hint and undo points are read-modify-write integers, while the daily
 * reward, the first launch and the consecutive play days are timestamps compared with
 * CalendarUtils.daysBetween. Puzzles come first from two bundled asset sets, each guarded by a
 * done flag. Only once the second flag is set does syncPuzzlesFromCloud page newer puzzles from
 * the Firebase Realtime Database and record when each completed sync finished. Settings are stored
 * as enum names keyed by the setting type's name.
 */
package puzzle.sync

import android.content.Context
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.CachedPuzzleHolder
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.SyncCallback
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import app.storage.CalendarUtils
import app.storage.Logger
import utils.PuzzleTextCodec
import prefs.PreferenceStore
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object PuzzleManager {
    /**
     * Read-modify-write with no upper bound, and a negative count subtracts. The context!! throws
     * NullPointerException when context is null.
     */
    fun addHintPoints(context: Context?, hintPointCount: Int) {
        PreferenceStore.putInt(
            context!!,
            "PREF_HINT_POINTS",
            getHintPoints(context) + hintPointCount
        )
    }

    /**
     * Same pattern as addHintPoints but for the undo counter, which the daily reward also feeds.
     */
    fun addUndoPoints(context: Context?, undoPointCount: Int) {
        PreferenceStore.putInt(
            context!!,
            "PREF_UNDO_POINTS",
            getUndoPoints(context) + undoPointCount
        )
    }

    /**
     * Grants the daily undo reward points once a new day has begun since the last grant,
     * as long as the user holds fewer than the configured maximum.
     */
    fun addRewardPointsIfDue(context: Context?) {
        // Retrieve the stored timestamp.
        val storedTime = PreferenceStore.getLong(context!!, "PREF_REWARD_POINTS_ADD_TIME")

        // Create a Calendar from the stored timestamp.
        val storedCal = Calendar.getInstance()
        storedCal.timeInMillis = storedTime

        // Current date for today.
        val currentCal = Calendar.getInstance()
        // A reward is due when daysBetween is positive. The stored time then moves to now even
        // when no points are added, so a day spent at the maximum is not made up later.
        if (CalendarUtils.daysBetween(storedCal, currentCal) > 0) {
            // Retrieve current reward points and max allowed points.
            val currentRewardPoints =getUndoPoints(context)
            val maxRewardPoints = RemoteConfigHelper.maxUndoRewardPoints

            // If we haven't reached the maximum, add the daily reward points.
            if (currentRewardPoints < maxRewardPoints) {
                addUndoPoints(context, RemoteConfigHelper.dailyUndoRewardPoints.toInt())
            }
            PreferenceStore.putLong(context, "PREF_REWARD_POINTS_ADD_TIME", currentCal.timeInMillis)
        }
    }

    /**
     * A missing flag reads as true, so only the first call ever stores the open time, and later
     * calls write nothing.
     */
    fun recordFirstAppLaunch(context: Context) {
        val isFirstOpen =
            PreferenceStore.getBoolean(context, "PREF_IS_FIRST_APP_LAUNCH", true)
        if (isFirstOpen) {
            PreferenceStore.putBoolean(context, "PREF_IS_FIRST_APP_LAUNCH", false)
            PreferenceStore.putLong(
                context,
                "PREF_FIRST_APP_OPEN_TIME",
                Calendar.getInstance().timeInMillis
            )
        }
    }

    fun trackPlayDays(context: Context) {
        val storedPlayDateMillis =
            PreferenceStore.getLong(context, "PREF_USER_LAST_PLAY_DATE")
        // A stored value of 0 is treated as never having played.
        if (storedPlayDateMillis == 0L) {
            // First time calling; store today's date and set play days count to 1.
            val todayMillis = Calendar.getInstance().timeInMillis
            PreferenceStore.putLong(context, "PREF_USER_LAST_PLAY_DATE", todayMillis)
            PreferenceStore.putInt(context, "PREF_USER_PLAY_DAYS_COUNT", 1)
        } else {
            val storedDate = Calendar.getInstance().apply {
                timeInMillis = storedPlayDateMillis
            }
            val currentDate = Calendar.getInstance()
            val currentPlayDays = PreferenceStore.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0)

            // When daysBetween reports 1 the count grows, for example from 4 to 5, and any larger
            // gap restarts it at 1. A result of 0 writes nothing, so the stored date stays at the
            // first play of that day.
            val diffDays = CalendarUtils.daysBetween(storedDate, currentDate)
            // If at least one day has passed, update the play days.
            if (diffDays >= 1) {
                val newPlayDays = if (diffDays == 1L) {
                    // Consecutive day: increment the count.
                    currentPlayDays + 1
                } else {
                    // Missed day(s): reset the count to 1 (starting today).
                    1
                }
                PreferenceStore.putInt(context, "PREF_USER_PLAY_DAYS_COUNT", newPlayDays)
                // Update the stored last play date to today.
                PreferenceStore.putLong(
                    context,
                    "PREF_USER_LAST_PLAY_DATE",
                    Calendar.getInstance().timeInMillis
                )
            }
        }
    }

    /**
     * The count never goes below zero; at zero the call does nothing.
     */
    fun consumeHintPoint(context: Context) {
        if (getHintPoints(context) > 0) {
            PreferenceStore.putInt(
                context,
                "PREF_HINT_POINTS",
                getHintPoints(context) - 1
            )
        }
    }

    fun consumeUndoPoint(context: Context) {
        if (getUndoPoints(context) > 0) {
            PreferenceStore.putInt(
                context,
                "PREF_UNDO_POINTS",
                getUndoPoints(context) - 1
            )
        }
    }

    /**
     * The default lastModificationTime is read from PuzzleDao on each call, so every page starts
     * after the newest stored puzzle. Nothing is fetched, and the callback is never called, until
     * the second bundled set is marked done.
     */
    fun syncPuzzlesFromCloud(
        forceSync: Boolean = false,
        callback: SyncCallback? = null,
        lastModificationTime: Long = PuzzleDao.getLastModificationTime()
    ) {
        try {
            val context = SelriVioApplication.instance
            val isDefaultPuzzleSetTwoDone = PreferenceStore.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE")
            if (isDefaultPuzzleSetTwoDone) {
                val lastSync = PreferenceStore.getLong(context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME")
                // Sync is ready once the configured cutoff, taken as milliseconds, has passed
                // since the last recorded sync. With a cutoff of 3,600,000 and a sync at 10:00,
                // calls from 11:00 onward qualify; forceSync skips this check.
                val readyToSync = (Calendar.getInstance().timeInMillis
                        - RemoteConfigHelper.getInt("key_puzzles_down_sync_cutoff_time")
                        >= lastSync)

                if (forceSync || readyToSync) {
                    val firebaseDatabase = FirebaseDatabase.getInstance()
                    val databaseReference = firebaseDatabase.getReference("puzzles_ref")

                    // Ordered by lastModificationTime, startAt at last+1 asks only for puzzles
                    // strictly newer than the local newest, at most 155 per request.
                    databaseReference.orderByChild("lastModificationTime").startAt((lastModificationTime + 1).toDouble())
                        .limitToFirst(155)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {
                                callback?.failure()
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val puzzles: MutableList<Puzzle> = mutableListOf()
                                // A child that fails to map to Puzzle is logged and skipped, and
                                // one with null data is dropped, so a single bad entry does not
                                // abort the page.
                                for (postSnapshot in dataSnapshot.children) {
                                    try {
                                        val puzzle =
                                            postSnapshot.getValue(Puzzle::class.java)
                                        if (puzzle?.data != null) {
                                            puzzles.add(puzzle)
                                        }
                                    } catch (e: DatabaseException) {
                                        Logger.logException(
                                            PuzzleManager::class.java.simpleName,
                                            e
                                        )
                                    }
                                }
                                // Inserting before recursing matters because the recursive call
                                // reads the new last modification time from PuzzleDao, so the next
                                // page starts after this one. The sync time is written and success
                                // reported only on the final page, when fewer than 155 puzzles are
                                // kept.
                                PuzzleDao.insertPuzzles(puzzles)
                                //if we hit max limit, then probably more puzzles are there, lets sync again
                                if (puzzles.size >= 155) {
                                    syncPuzzlesFromCloud(true, callback)
                                } else {
                                    PreferenceStore.putLong(
                                        context, "PREF_LAST_PUZZLES_DOWN_SYNC_TIME",
                                        Calendar.getInstance().timeInMillis
                                    )
                                    callback?.success()
                                }
                            }
                        })
                }
            }
        } catch (e: Exception) {
            // This catch covers only the synchronous setup, because the listener methods run
            // later, outside this try.
            Logger.logException(PuzzleManager::class.java.simpleName, e)
        }
    }

    fun getFirstAppOpenTime(context: Context): Long {
        return PreferenceStore.getLong(context, "PREF_FIRST_APP_OPEN_TIME")
    }

    fun getUndoPoints(context: Context?): Int {
        return PreferenceStore.getInt(context!!, "PREF_UNDO_POINTS", 0)
    }

    fun getHintPoints(context: Context?): Int {
        return PreferenceStore.getInt(context!!, "PREF_HINT_POINTS", 0)
    }

    /**
     * Reads the same key with the same default as getUndoPoints.
     */
    fun getUndoPointCount(context: Context?): Int {
        return PreferenceStore.getInt(context!!, "PREF_UNDO_POINTS", 0)
    }

    /**
     * Called when bundled loading gives up. Setting both flags stops further asset attempts and
     * unlocks syncPuzzlesFromCloud, which is then forced to fetch whatever the last sync time.
     */
    private fun markDefaultPuzzlesDone(context: Context) {
        PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
        PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
        syncPuzzlesFromCloud(true)
    }

    fun getLastPlayDate(context: Context): Long {
        return PreferenceStore.getLong(context, "PREF_USER_LAST_PLAY_DATE")
    }

    fun loadDefaultPuzzles(context: Context, retryCount: Int = 0) {
        try {
            val isDefaultPuzzlesSetOneDone =
                PreferenceStore.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE")
            if (!isDefaultPuzzlesSetOneDone) {
                val inputStream = context.assets.open("default_puzzles_set_1.txt")
                val reader = BufferedReader(
                    InputStreamReader(
                        inputStream,
                        Charset.forName("UTF-8")
                    )
                )
                // The asset's content is read as one JSON string value, and reader.use closes the
                // stream even when parsing throws.
                val encodedData = reader.use { Gson().fromJson(it, String::class.java) }
                val decodedJson = PuzzleTextCodec.decode(encodedData)
                val cachedPuzzleHolder =
                    Gson().fromJson(decodedJson, CachedPuzzleHolder::class.java)
                PuzzleDao.insertPuzzles(cachedPuzzleHolder.buildPuzzles())
                // The flag is set only after the insert succeeds, so a failure leaves the set to
                // be tried again, and a set already done is not reloaded when set two is retried.
                PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
            }
            val isDefaultPuzzleSetTwoDone =
                PreferenceStore.getBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE")
            if (!isDefaultPuzzleSetTwoDone) {
                val inputStream = context.assets.open("default_puzzles_set_2.txt")
                val reader = BufferedReader(
                    InputStreamReader(
                        inputStream,
                        Charset.forName("UTF-8")
                    )
                )
                val encodedData = reader.use { Gson().fromJson(it, String::class.java) }
                val decodedJson = PuzzleTextCodec.decode(encodedData)
                val cachedPuzzleHolder =
                    Gson().fromJson(decodedJson, CachedPuzzleHolder::class.java)
                PuzzleDao.insertPuzzles(cachedPuzzleHolder.buildPuzzles())
                PreferenceStore.putBoolean(context, "PREF_IS_DEFAULT_PUZZLES_SET_TWO_DONE", true)
            }
        } catch (e: IllegalBlockSizeException) {
            // some error in decrypting
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            // These exception types are not retried: the bundled sets are abandoned at once and
            // cloud sync takes over.
            markDefaultPuzzlesDone(context)
        } catch (e: IllegalArgumentException) {
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: BadPaddingException) {
            // invalid padding
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: InvalidKeyException) {
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: NoSuchAlgorithmException) {
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: NoSuchPaddingException) {
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            markDefaultPuzzlesDone(context)
        } catch (e: Exception) {
            // retry a few times before giving up on the bundled sets
            Logger.logException(PuzzleManager::class.java.simpleName, e)
            // retryCount 0, 1 and 2 each retry, so there are at most four attempts; the call with
            // retryCount 3 falls through to markDefaultPuzzlesDone.
            if (retryCount <= 2) {
                loadDefaultPuzzles(context, retryCount + 1)
            } else {
                markDefaultPuzzlesDone(context)
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch,
            // and only its message is wrapped in an Exception for logging. It follows the same
            // retry limit as the catch above.
            Logger.logException(PuzzleManager::class.java.simpleName, Exception(e.message))
            if (retryCount <= 2) {
                loadDefaultPuzzles(context, retryCount + 1)
            } else {
                markDefaultPuzzlesDone(context)
            }
        }
    }

    fun saveSetting(context: Context, settingType: SettingType, settingStatus: SettingStatus) {
        // The enum names serve as both key and value, so renaming either constant leaves earlier
        // saved settings unreadable under the new names.
        PreferenceStore.putString(context, settingType.name, settingStatus.name)
    }

    fun loadSetting(context: Context, settingType: SettingType): SettingStatus {
        val textStatus = PreferenceStore.getString(context, settingType.name)
        // A missing or empty value means ON. Any other stored text must match a SettingStatus
        // name, or valueOf throws IllegalArgumentException.
        return if (textStatus == null || textStatus.isEmpty()) SettingStatus.ON
        else SettingStatus.valueOf(textStatus)
    }
}
