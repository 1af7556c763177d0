/*
 * Opens the app's SQLite database through SQLiteOpenHelper and hands out one shared helper, built
 * lazily on the application instance. On first creation onCreate makes two tables, puzzle and
 * user_puzzle_data. Each is keyed by an autoincrement id and holds a UNIQUE puzzle_id with ON
 * CONFLICT REPLACE, which is what lets PuzzleDao's inserts overwrite rows by id.
 */
package com.selrivio.water.sort.puzzle.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrivio.water.sort.puzzle.SelriVioApplication

class PuzzleDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Only widens the return type to nullable, which is why callers in PuzzleDao add !!.
     */
    override fun getWritableDatabase(): SQLiteDatabase? {
        return super.getWritableDatabase()
    }

    companion object {
        private const val DB_NAME: String = "alignitunblockitdb"

        /**
         * Schema version passed to SQLiteOpenHelper; onUpgrade runs when it is raised above the
         * version stored on a device.
         */
        private const val DB_VERSION: Int = 1

        /**
         * Volatile plus the second null check inside the lock make concurrent first calls create
         * only one helper.
         */
        @Volatile
        private var instance: PuzzleDbHelper? = null

        fun getInstance(): PuzzleDbHelper? {
            if (instance == null) {
                synchronized(PuzzleDbHelper::class.java) {
                    if (instance == null) {
                        instance = PuzzleDbHelper(SelriVioApplication.instance)
                    }
                }
            }
            return instance
        }

    }


    override fun onCreate(db: SQLiteDatabase) {
        /**
         * Create puzzle table in database.
         */
        db.execSQL(
            "CREATE TABLE puzzle(" +
                    "puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "puzzle_id TEXT, " +
                    "data TEXT, " +
                    "level INTEGER, " +
                    "best_solution INTEGER, " +
                    "status INTEGER, " +
                    "puzzle_unlocked INTEGER, " +
                    "is_masked INTEGER, " +
                    "creation_time INTEGER, " +
                    "last_modification_time INTEGER, " +
                    "UNIQUE (puzzle_id) ON CONFLICT REPLACE" +
                    ");"
        )

        /**
         * Create user puzzle data table in database.
         */
        db.execSQL(
            "CREATE TABLE user_puzzle_data(" +
                    "puzzle_auto_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "puzzle_id TEXT, " +
                    "win_count INTEGER, " +
                    "lose_count INTEGER, " +
                    "best_move_record INTEGER, " +
                    "upsync_pending INTEGER, " +
                    "last_modification_time INTEGER, " +
                    "UNIQUE (puzzle_id) ON CONFLICT REPLACE" +
                    ");"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

}
