// Stand-in for the in-app market SDK (com.selrivio.inappmarket), which no registry serves: the market's own preferences, kept in SharedPreferences.
package com.selrivio.inappmarket.data.local

import android.content.Context

object IAMPrefDao {
    private const val PREFS_NAME = "iam_prefs"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBooleanValue(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun setBooleanValue(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getLongValue(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    fun setLongValue(context: Context, key: String, value: Long) {
        prefs(context).edit().putLong(key, value).apply()
    }
}
