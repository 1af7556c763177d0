/*
 * Holds built-in fallback values for remote config keys, filled once when the object is first
 * used. The whole map is handed to Firebase as in-app defaults. The typed getters also read it
 * directly when RemoteConfigHelper has no usable remote value. Each getter casts the stored value,
 * so every key must be stored with the type its getter expects.
 */
package com.selrivio.water.sort.puzzle.common.remoteconfig

object RemoteConfigDefaults {
    /**
     * Declared before the init block so the map already exists when initDefaults fills it; Kotlin
     * runs property initializers and init blocks in source order.
     */
    private val defaultValues = HashMap<String, Any>()
    private fun initDefaults() {
        // These JSON-text entries are parsed by RemoteConfigHelper with asString; calling getInt
        // or getBoolean on them would fail the cast.
        defaultValues["more_games"] = ""
        defaultValues["more_games_order"] = ""
        defaultValues["rate_popup_puzzle_wins"] = 3
        defaultValues["daily_undo_reward_points"] = 2
        defaultValues["daily_hint_reward_points"] = 1
        defaultValues["game_play_video_undo_reward_points"] = 5
        defaultValues["game_play_video_hint_reward_points"] = 1
        defaultValues["home_video_undo_reward_points"] = 2
        defaultValues["home_video_hint_reward_points"] = 1
        defaultValues["max_undo_reward_points_for_home_load"] = 2
        defaultValues["max_hint_reward_points_for_home_load"] = 1
        defaultValues["max_undo_reward_points"] = 9
        defaultValues["max_hint_reward_points"] = 3
        defaultValues["remove_ads_purchase_bonus_hints"] = 10
        defaultValues["in_app_review_cut_off_days"] = 15
        defaultValues["in_app_review_enabled_v2"] = false
        defaultValues["in_app_update_targeted_app_version"] = 0
        defaultValues["in_app_update_retry_count"] = 4
        defaultValues["easy_win_undo_reward_points"] = 1
        defaultValues["min_supported_app_version_map"] = ""
        defaultValues["puzzle_count_for_ad_list"] = "[1,1,0,0,0]"
        defaultValues["is_rematch_supported"] = true
        defaultValues["show_network_popup"] = true
        defaultValues["show_qureka"] = true
        defaultValues["refresh_user_purchase_cutoff_days"] = 2
        // Stored as Int because getLong casts to Int before widening; 3600000 fits in an Int, and
        // a value stored as a Long would make getLong throw.
        defaultValues["user_purchase_upsync_time"] = 3600000
        defaultValues["key_puzzles_down_sync_cutoff_time"] = 3600000
        defaultValues["low_balance_gems_count"] = 4
        defaultValues["can_show_adaptive_banner_ad"] = true
        defaultValues["is_admob_consent_gathering_enabled"] = false
        defaultValues["is_admob_reset_consent_if_disabled"] = false
        defaultValues["check_admob_can_request_flag"] = false
        defaultValues["ad_consent_conf_cutoff_time"] = 3600000
        defaultValues["ad_consent_offer_remove_ads"] = false
        defaultValues["ad_consent_offer_revoke_consent"] = true
        defaultValues["can_show_ad_on_start_game"] = true
        defaultValues["start_game_ad_cutoff_count"] = 1
        defaultValues["can_show_app_open_ad"] = true
        defaultValues["am_interstitial_ad_retry_max_count"] = 3
        defaultValues["is_interstitial_ad_retry_max_count"] = 2
        defaultValues["am_reward_ad_retry_max_count"] = 2
        defaultValues["is_reward_ad_retry_max_count"] = 2
        defaultValues["am_banner_ad_retry_max_count"] = 3
        defaultValues["am_app_open_ad_retry_max_count"] = 2
        defaultValues["am_app_open_ad_wait_for_load"] = false
        defaultValues["low_monetization_score"] = 2
        defaultValues["medium_monetization_score"] = 5
        defaultValues["initial_monetization_score"] = 2
        defaultValues["monetization_score_decrease_factor"] = 1
        defaultValues["monetization_score_increase_factor"] = 1
        defaultValues["low_monetization_show_session_count"] = 0
        defaultValues["medium_monetization_show_session_count"] = 1
        defaultValues["high_monetization_show_session_count"] = 2
    }

    /**
     * Returns null for a key that is not in the map, which makes each typed getter below throw on
     * its cast.
     */
    private fun getDefault(key: String): Any? {
        return defaultValues[key]
    }

    init {
        initDefaults()
    }

    /**
     * Throws ClassCastException when the stored value is not an Int, for example for more_games,
     * which holds a String.
     */
    fun getInt(key: String): Int {
        return getDefault(key) as Int
    }

    fun getBoolean(key: String): Boolean {
        return getDefault(key) as Boolean
    }

    /**
     * Example: user_purchase_upsync_time is stored as the Int 3600000 and comes back as 3600000L.
     */
    fun getLong(key: String): Long {
        return (getDefault(key) as Int).toLong()
    }

    /**
     * Returns the backing HashMap itself behind a read-only type; fetchConfig passes it to
     * setDefaultsAsync.
     */
    val defaults: Map<String, Any>
        get() = defaultValues
}
