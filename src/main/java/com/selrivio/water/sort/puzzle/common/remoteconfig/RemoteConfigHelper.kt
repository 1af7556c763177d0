/*
 * Wraps Firebase Remote Config behind typed properties. They fall back to RemoteConfigDefaults
 * when there is no instance or, for numbers, when the remote value is not positive. fetchConfig
 * registers fetch settings and defaults, then fetches and activates. Only a successful fetch
 * starts a background pass that downloads missing more-games images. JSON-valued keys are parsed
 * with Gson on every read, and any read or parse error is logged and replaced by null or a
 * built-in value.
 */
package com.selrivio.water.sort.puzzle.common.remoteconfig

import app.ads.banner.AdPlacement
import app.storage.BitmapFiles
import app.storage.ExecutorHolder
import app.storage.ImageLoader
import app.storage.Logger
import util.ListUtils
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.MoreGameHolder
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RemoteConfigHelper {

    /**
     * Cached instance, filled lazily by the remoteConfig getter.
     */
    private var config: FirebaseRemoteConfig? = null

    fun fetchConfig() {
        // Allows at most one server fetch per 3600 seconds; calls in between use the values
        // already fetched.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        val config = remoteConfig
        if (config != null) {
            config.setConfigSettingsAsync(configSettings)
            // Registers the local defaults so that getValue returns them for keys the server does
            // not provide.
            config.setDefaultsAsync(RemoteConfigDefaults.defaults)
            // The listener runs once fetch and activation finish; onFetchComplete acts only when
            // the task succeeded.
            config.fetchAndActivate().addOnCompleteListener { onFetchComplete(it) }
        }
    }

    private val remoteConfig: FirebaseRemoteConfig?
        get() {
            // Creates the instance on first access and reuses it on later accesses.
            if (config == null) {
                config = FirebaseRemoteConfig.getInstance()
            }
            return config
        }
    val minSupportedAppVersionMap: Map<Int?, Int?>?
        get() {
            try {
                val json = remoteConfig!!.getValue("min_supported_app_version_map").asString()
                if (json.isNotEmpty()) {
                    // Parses a JSON object into a map keyed by Int; a malformed string throws, is
                    // caught below, and the getter returns null.
                    return Gson().fromJson(json, object : TypeToken<Map<Int?, Int>?>() {}.type)
                }
            } catch (e: Exception) {
                Logger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
            return null
        }
    val inAppUpdateTargetedAppVersion: Int
        get() = getInt("in_app_update_targeted_app_version")
    val inAppUpdateRetryCount: Int
        get() = getInt("in_app_update_retry_count")
    val maxUndoRewardPoints: Long
        get() = getLong("max_undo_reward_points")

    fun getPuzzleCountForAd(difficultyLevel: DifficultyLevel): Int {
        // Built-in counts, kept when the remote list is empty, unparsable, or has fewer than five
        // entries.
        var puzzleCountsForAd = ListUtils.asList(1, 1, 0, 0, 0)
        try {
            val json = remoteConfig!!.getValue("puzzle_count_for_ad_list").asString()
            if (json.isNotEmpty()) {
                val remotePuzzleCountsForAd: List<Int>? = Gson()
                    .fromJson(
                        json,
                        object : TypeToken<List<Int>>() {}.type
                    )
                if (remotePuzzleCountsForAd != null
                    && remotePuzzleCountsForAd.size >= 5
                ) {
                    puzzleCountsForAd = remotePuzzleCountsForAd
                }
            }
        } catch (e: Exception) {
            Logger.logException(RemoteConfigHelper::class.java.simpleName, e)
        }
        // The index is the level id minus one, so ids must run from 1 to the list size. For
        // example, id 3 reads index 2, which is 0 in the built-in list. An id outside that range
        // throws here, outside the try.
        return puzzleCountsForAd[difficultyLevel.id() - 1]
    }

    /**
     * Map of more-games entries keyed by Int, or null when the key is empty or its JSON fails to
     * parse.
     */
    val moreGamesMap: Map<Int?, MoreGameHolder>?
        get() {
            try {
                val json = remoteConfig!!.getValue("more_games").asString()
                if (json.isNotEmpty()) {
                    return Gson()
                        .fromJson(
                            json,
                            object : TypeToken<Map<Int?, MoreGameHolder?>?>() {}.type
                        )
                }
            } catch (e: Exception) {
                Logger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
            return null
        }

    fun getAdRetryMaxCount(adType: AdPlacement): Int {
        // Each of the four listed placements reads its own retry key; any other placement gets 0.
        return when (adType) {
            AdPlacement.INTERSTITIAL -> getInt("am_interstitial_ad_retry_max_count")
            AdPlacement.REWARD -> getInt("am_reward_ad_retry_max_count")
            AdPlacement.BANNER -> getInt("am_banner_ad_retry_max_count")
            AdPlacement.APP_OPEN -> getInt("am_app_open_ad_retry_max_count")
            else -> 0
        }
    }

    val gamePlayVideoHintRewardPoints: Long
        get() = getLong("game_play_video_hint_reward_points")
    val gamePlayVideoUndoRewardPoints: Long
        get() = getLong("game_play_video_undo_reward_points")
    val homeVideoHintRewardPoints: Long
        get() = getLong("home_video_hint_reward_points")
    val homeVideoUndoRewardPoints: Long
        get() = getLong("home_video_undo_reward_points")
    val dailyUndoRewardPoints: Long
        get() = getLong("daily_undo_reward_points")
    val easyWinUndoRewardPoints: Long
        get() = getLong("easy_win_undo_reward_points")

    val isAdConsentOfferRemoveAds: Boolean
        get() = getBoolean("ad_consent_offer_remove_ads")
    val isAdConsentOfferRevokeConsent: Boolean
        get() = getBoolean("ad_consent_offer_revoke_consent")
    val canShowAdaptiveBannerAd: Boolean
        get() = getBoolean("can_show_adaptive_banner_ad")
    val canShowAdOnStartGame: Boolean
        get() = getBoolean("can_show_ad_on_start_game")
    val startGameAdCutoffCount: Int
        get() = getInt("start_game_ad_cutoff_count")
    val canShowAppOpenAd: Boolean
        get() = getBoolean("can_show_app_open_ad")
    val isAmAppOpenAdWaitForLoad: Boolean
        get() = getBoolean("am_app_open_ad_wait_for_load")
    val isAdmobConsentGatheringEnabled: Boolean
        get() = getBoolean("is_admob_consent_gathering_enabled")
    val isAdmobResetConsentIfDisabled: Boolean
        get() = getBoolean("is_admob_reset_consent_if_disabled")
    val checkAdmobCanRequestFlag: Boolean
        get() = getBoolean("check_admob_can_request_flag")
    val adConsentConfCutoffTime: Long
        get() = getLong("ad_consent_conf_cutoff_time")

    val initialMonetizationScore: Int
        get() = getInt("initial_monetization_score")
    val lowMonetizationScore: Int
        get() = getInt("low_monetization_score")
    val mediumMonetizationScore: Int
        get() = getInt("medium_monetization_score")
    val monetizationScoreIncreaseFactor: Int
        get() = getInt("monetization_score_increase_factor")
    val monetizationScoreDecreaseFactor: Int
        get() = getInt("monetization_score_decrease_factor")
    val lowMonetizationShowSessionCount: Int
        get() = getInt("low_monetization_show_session_count")
    val mediumMonetizationShowSessionCount: Int
        get() = getInt("medium_monetization_show_session_count")
    val highMonetizationShowSessionCount: Int
        get() = getInt("high_monetization_show_session_count")

    private fun scheduleImageCaching() {
        // Runs on the shared executor so the image downloads stay off the calling thread.
        ExecutorHolder.executorService.execute { cacheMoreGameImages() }
    }

    private fun cacheMoreGameImages() {
        try {
            val moreGameMap = moreGamesMap
            if (moreGameMap != null && moreGameMap.isNotEmpty()) {
                for (moreGameHolder in moreGameMap.values) {
                    // Skips holders without a url, and holders whose url BitmapFiles already finds
                    // in the images folder.
                    if (moreGameHolder.url != null
                        && !BitmapFiles.fileExists(moreGameHolder.url!!, "images")
                    ) {
                        ImageLoader.downloadImage(
                            moreGameHolder.url!!, moreGameHolder.url!!, "images"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // A single failure ends the whole pass; the remaining holders wait for the next
            // successful fetch.
            Logger.logException(RemoteConfigHelper::class.java.simpleName, e)
        }
    }

    /**
     * Called from the fetchAndActivate listener; a failed fetch schedules no image caching.
     */
    private fun onFetchComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            scheduleImageCaching()
        }
    }

    /**
     * Ordered list parsed from more_games_order, or null when it is empty or unparsable.
     */
    val moreGamesOrder: List<Int?>?
        get() {
            try {
                val json = remoteConfig!!.getValue("more_games_order").asString()
                if (json.isNotEmpty()) {
                    return Gson()
                        .fromJson(
                            json,
                            object :
                                TypeToken<List<Int?>?>() {}.type
                        )
                }
            } catch (e: Exception) {
                Logger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
            return null
        }

    fun getInt(key: String): Int {
        if (remoteConfig == null) {
            return RemoteConfigDefaults.getInt(key)
        }
        val value = remoteConfig!!.getValue(key).asLong().toInt()
        // Zero or negative remote values fall back to the default. For example, a remote
        // initial_monetization_score of 0 returns 2, and a remote
        // low_monetization_show_session_count of 0 returns its default of 0.
        return if (value > 0) value else RemoteConfigDefaults.getInt(key)
    }

    fun getBoolean(key: String): Boolean {
        // Booleans have no fallback beyond the null check, so a remote false is returned as it is.
        return if (remoteConfig == null) {
            RemoteConfigDefaults.getBoolean(key)
        } else remoteConfig!!
            .getValue(key).asBoolean()
    }

    fun getLong(key: String): Long {
        if (remoteConfig == null) {
            return RemoteConfigDefaults.getLong(key)
        }
        val value = remoteConfig!!.getValue(key).asLong()
        // Same positive-only rule as getInt: a remote 0 for max_undo_reward_points yields the
        // default 9.
        return if (value > 0) value else RemoteConfigDefaults.getLong(key)
    }
}
