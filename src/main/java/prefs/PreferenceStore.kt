/*
 * Wraps one private SharedPreferences file with typed getters and setters, each taking a Context.
 * Writes use apply, so they return before reaching disk. Gson turns the paused game into JSON on
 * save and parses it back on every read.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.selrivio.water.sort.puzzle.model.PausedGame

/**
 * The app's key/value settings, kept in one SharedPreferences file. A paused game is stored
 * as JSON under one key.
 */
object PreferenceStore {
    private const val PREFS_NAME = "water_sort_puzzle_prefs"
    private const val KEY_PAUSED_GAME = "PREF_PAUSED_GAME"

    /**
     * Every accessor calls this instead of caching an instance, so any Context reaches the same
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        prefs(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun getInt(context: Context, key: String, default: Int = 0): Int = prefs(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getLong(context: Context, key: String, default: Long = 0L): Long = prefs(context).getLong(key, default)

    fun putLong(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun getString(context: Context, key: String, default: String = ""): String =
        prefs(context).getString(key, default) ?: default

    fun putString(context: Context, key: String, value: String) =
        prefs(context).edit().putString(key, value).apply()

    /**
     * Parses the whole saved JSON just to test whether a game is present.
     */
    fun hasSavedGame(context: Context): Boolean = getPausedGame(context) != null

    fun getPausedGame(context: Context): PausedGame? {
        val json = prefs(context).getString(KEY_PAUSED_GAME, null) ?: return null
        // Malformed JSON makes Gson throw JsonSyntaxException to the caller.
        return Gson().fromJson(json, PausedGame::class.java)
    }

    /** Saves the paused game; null clears it. */
    fun savePausedGame(context: Context, pausedGame: PausedGame?) {
        val editor = prefs(context).edit()
        // The key is removed rather than written as an empty value, so getPausedGame and
        // hasSavedGame both see no game.
        if (pausedGame == null) editor.remove(KEY_PAUSED_GAME)
        else editor.putString(KEY_PAUSED_GAME, Gson().toJson(pausedGame))
        editor.apply()
    }
}
