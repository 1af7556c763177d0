/*
 * Reads and writes the puzzle and user_puzzle_data tables through the shared helper from
 * PuzzleDbHelper.getInstance(). buildPuzzle and buildUserPuzzleData turn cursor rows into Puzzle
 * and UserPuzzleData objects. Most queries follow one pattern: run rawQuery, read rows inside try,
 * log any exception, close the cursor in finally, and return a default (null, 0, an empty list or
 * map) when nothing was read. Writes use insertWithOnConflict with CONFLICT_REPLACE, so saving a
 * row whose puzzle_id already exists replaces it. insertPuzzle and saveUserPuzzleData join a
 * caller's transaction when given a database; otherwise they open and commit their own.
 */
package com.selrivio.water.sort.puzzle.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.Puzzle
import com.selrivio.water.sort.puzzle.model.PuzzleDisplayData
import com.selrivio.water.sort.puzzle.model.PuzzleStatus
import com.selrivio.water.sort.puzzle.model.UserPuzzleData
import com.google.gson.reflect.TypeToken
import app.storage.Logger
import com.google.gson.Gson
import prefs.PreferenceStore

object PuzzleDao {
    /**
     * Maps the current cursor row to a Puzzle, so the cursor must already be positioned on a row
     * of puzzle with these column names. The data column holds JSON that Gson decodes, via the
     * TypeToken, into a list of lists of Int. The 0/1 integer flags become booleans, and only 1
     * counts as true.
     */
    private fun buildPuzzle(cursor: Cursor): Puzzle {
        val p = Puzzle()
        p.id = cursor.getString(cursor.getColumnIndex("puzzle_id"))
        val data = cursor.getString(cursor.getColumnIndex("data"))
        val type = object : TypeToken<ArrayList<ArrayList<Int>>>() {}.type
        p.data = Gson().fromJson(data, type)
        p.difficultyLevelId = cursor.getInt(cursor.getColumnIndex("level"))
        p.bestSolution = cursor.getInt(cursor.getColumnIndex("best_solution"))
        p.statusId = cursor.getInt(cursor.getColumnIndex("status"))

        val puzzleUnlocked = cursor.getInt(cursor.getColumnIndex("puzzle_unlocked"))
        p.isPuzzleUnlocked = puzzleUnlocked == 1

        val isMasked = cursor.getInt(cursor.getColumnIndex("is_masked"))
        p.isMasked = isMasked == 1

        p.creationTime = cursor.getLong(cursor.getColumnIndex("creation_time"))

        p.lastModificationTime = cursor.getLong(cursor.getColumnIndex("last_modification_time"))
        return p
    }

    /**
     * Maps the current row of user_puzzle_data to a UserPuzzleData through its builder, so the
     * cursor must already be positioned on a row.
     */
    private fun buildUserPuzzleData(cursor: Cursor): UserPuzzleData {
        return UserPuzzleData.Builder()
            .id(cursor.getString(cursor.getColumnIndex("puzzle_id")))
            .winCount(cursor.getInt(cursor.getColumnIndex("win_count")))
            .loseCount(cursor.getInt(cursor.getColumnIndex("lose_count")))
            .bestMoveRecord(cursor.getInt(cursor.getColumnIndex("best_move_record")))
            .lastModificationTime(cursor.getLong(cursor.getColumnIndex("last_modification_time")))
            .build()
    }

    /**
     * Writes one puzzle row and reports false when an exception is caught. With dba null it opens
     * a transaction on the shared writable database and finishes it itself. With a database from
     * the caller it neither marks nor ends the transaction, leaving that to whoever began it, as
     * insertPuzzles does.
     */
    private fun insertPuzzle(dba: SQLiteDatabase?, puzzle: Puzzle): Boolean {
        val autoCommit = dba == null
        val db = dba ?: PuzzleDbHelper.getInstance()!!.writableDatabase!!.apply {
            beginTransaction()
        }
        try {
            val cv = ContentValues().apply {
                put("puzzle_id", puzzle.id)
                put("data", Gson().toJson(puzzle.data))
                put("level", puzzle.difficultyLevelId)
                put("status", puzzle.statusId)
                put("is_masked", if (puzzle.isMasked) 1 else 0)

                // When the puzzle is locked the column is left out. Because REPLACE deletes the
                // old row and inserts a new one, the stored value then becomes NULL rather than
                // keeping an earlier 1.
                if (puzzle.isPuzzleUnlocked)
                    put("puzzle_unlocked", 1)

                put("best_solution", puzzle.bestSolution)
                put("creation_time", puzzle.creationTime)
                put("last_modification_time", puzzle.lastModificationTime)
            }
            // The UNIQUE puzzle_id constraint makes an existing row with the same id be replaced,
            // which also gives that row a new puzzle_auto_id.
            db.insertWithOnConflict(
                "puzzle",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // Only the transaction opened here is marked successful; a caller's transaction is
            // left for the caller to mark.
            if (autoCommit)
                db.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
            return false
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, so an exception rolls
            // back the transaction opened here.
            if (autoCommit)
                db.endTransaction()
        }
        return true
    }

    /**
     * Returns the id of the first created easy puzzle from db.
     */
    fun getFirstEasyPuzzleId(): String? {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        var result: String? = null
        // Status is not filtered, so this finds the oldest easy puzzle of any status; only the
        // first row is read, and null is returned when there is none.
        val query = "SELECT * FROM puzzle " +
                "WHERE level = ${DifficultyLevel.EASY.id()} " +
                "ORDER BY creation_time ASC"
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        result =
                            getString(getColumnIndex("puzzle_id"))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Returns the first active puzzle id of the next difficulty level.
     *
     * @return puzzle id or null
     */
    fun getNextActivePuzzleId(puzzle: Puzzle): String? {
        val currentDifficulty = DifficultyLevel.valueOf(puzzle.difficultyLevelId)
        // The last difficulty level has no next level, so the method returns null without
        // querying.
        val nextLevel = currentDifficulty.nextLevel() ?: return null
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        var result: String? = null

        // Active puzzles of the next level are ordered oldest first, so the first row is the
        // earliest created one; the result stays null when that level has none.
        val query = "SELECT puzzle_id FROM puzzle " +
                "WHERE status = ${PuzzleStatus.ACTIVE.id()} " +
                "AND level = ${nextLevel.id()} " +
                "ORDER BY creation_time ASC"

        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        result = getString(getColumnIndex("puzzle_id"))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(PreferenceStore::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Returns puzzle from db with id.
     *
     * @param puzzleId puzzle id
     * @return puzzle
     */
    fun getPuzzle(puzzleId: String): Puzzle {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        val puzzles = ArrayList<Puzzle>()
        // The id is bound as a parameter, and since puzzle_id is UNIQUE at most one row matches.
        val query = "SELECT * FROM puzzle WHERE " +
                "puzzle_id = ?"
        val cursor: Cursor? = db.rawQuery(query, arrayOf(puzzleId))
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        do {
                            puzzles.add(buildPuzzle(this))
                        } while (moveToNext())
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        // Callers must pass an id that exists in puzzle, because the first built row is returned
        // without checking whether the list is empty.
        return puzzles[0]
    }

    /**
     * Returns the position of the puzzle among the active puzzles of its difficulty level,
     * together with the next and previous puzzle ids and the total count.
     *
     * @param puzzle puzzle
     * @return puzzle display data
     */
    fun getPuzzleDisplayData(puzzle: Puzzle): PuzzleDisplayData {
        val difficultyLevel = DifficultyLevel.valueOf(puzzle.difficultyLevelId)
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        var puzzleDisplayData: PuzzleDisplayData? = null
        val query = "SELECT puzzle_id FROM puzzle " +
                "WHERE status = ${PuzzleStatus.ACTIVE.id()} " +
                "AND level = ${difficultyLevel.id()} " +
                "ORDER BY creation_time ASC"
        // Both counters start at 1, so an empty result still reports position 1 of 1.
        var totalPuzzleCount = 1
        var currentCount = 1
        var previousPuzzleId: String? = null
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        totalPuzzleCount = count
                        do {
                            // currentCount is the 1-based position of the row being examined, and
                            // previousPuzzleId is the id of the row before it. Example with active
                            // ids A, B, C in creation order and puzzle B: A does not match, so
                            // previous becomes A and the count becomes 2. B then matches and is
                            // not last, so the cursor steps to C and the result is position 2,
                            // next C, previous A, total 3.
                            if (getString(getColumnIndex("puzzle_id")) == puzzle.id) {
                                // For the last puzzle of the level, the next id comes from the
                                // oldest active puzzle of the following level. For C above this
                                // gives position 3, previous B, total 3. The return still runs the
                                // finally block, so the cursor is closed.
                                if (isLast) {
                                    return PuzzleDisplayData(
                                        currentCount,
                                        getNextActivePuzzleId(puzzle),
                                        previousPuzzleId, totalPuzzleCount
                                    )
                                }
                                // Moving one row on lets the next puzzle id be read from the same
                                // cursor before the loop is left.
                                moveToNext()
                                puzzleDisplayData = PuzzleDisplayData(
                                    currentCount++,
                                    getString(getColumnIndex("puzzle_id")),
                                    previousPuzzleId, totalPuzzleCount
                                )
                                break
                            }
                            previousPuzzleId = getString(getColumnIndex("puzzle_id"))
                            currentCount++
                        } while (moveToNext())
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        // Reached when the puzzle is not among the active puzzles of its level, when the cursor
        // was empty, or when an exception interrupted the loop. For a puzzle absent from A, B, C
        // the loop runs to the end, giving position 4, previous C, total 3, and the next id from
        // the following level.
        if (puzzleDisplayData == null) {
            puzzleDisplayData =
                PuzzleDisplayData(
                    currentCount,
                    getNextActivePuzzleId(puzzle),
                    previousPuzzleId, totalPuzzleCount
                )
        }
        return puzzleDisplayData
    }

    /**
     * Returns no of puzzles wins by user from db.
     *
     * @return no of puzzles win by user
     */
    fun getWonPuzzleCount(): Int {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        var puzzleWonCount = 0
        // An aggregate count returns one row even when no puzzle has been won, giving 0 in that
        // case. A puzzle counts once however many times it was won.
        val query = "SELECT count(puzzle_id) as count FROM user_puzzle_data " +
                "WHERE win_count > 0"
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        puzzleWonCount = getInt(getColumnIndex("count"))
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(PreferenceStore::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return puzzleWonCount
    }

    /**
     * Returns active puzzles by difficulty level.
     *
     * @param difficultyLevel difficulty level of puzzle
     * @return list of puzzle
     */
    fun getActivePuzzles(difficultyLevel: DifficultyLevel): ArrayList<Puzzle> {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        val puzzles = ArrayList<Puzzle>()
        // Rows come back oldest first, the same order getPuzzleDisplayData uses for positions. The
        // list is empty when the level has no active puzzles.
        val query = "SELECT * FROM puzzle " +
                "WHERE status = ${PuzzleStatus.ACTIVE.id()} " +
                "AND level = ${difficultyLevel.id()} " +
                "ORDER BY creation_time ASC"
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                with(cursor) {
                    if (moveToFirst()) {
                        do {
                            puzzles.add(buildPuzzle(this))
                        } while (moveToNext())
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return puzzles
    }

    /**
     * Returns UserPuzzleData related to puzzle id.
     *
     * @param puzzleId puzzle id
     * @return user puzzle data
     */
    fun getUserPuzzleData(puzzleId: String?): UserPuzzleData {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        // Starts as a record carrying only the id, which is what callers get when the puzzle has
        // no saved row yet.
        var userPuzzleData: UserPuzzleData = UserPuzzleData.Builder().id(puzzleId).build()
        val query =
            "select * from user_puzzle_data where puzzle_id = ?"
        // A null id is matched as the text "null"
        val cursor: Cursor? = db.rawQuery(query, arrayOf(puzzleId.toString()))
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst())
                    userPuzzleData = buildUserPuzzleData(cursor)
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(PreferenceStore::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return userPuzzleData
    }

    /**
     * Returns UserPuzzleDataMap related to puzzle id.
     *
     * @param puzzleIds puzzle ids
     * @return user puzzle data map
     */
    fun getUserPuzzleDataMap(puzzleIds: List<String>): HashMap<String, UserPuzzleData> {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        val userPuzzleDataMap: HashMap<String, UserPuzzleData> = HashMap()
        // Quotes are doubled so an id cannot end the SQL string literal
        val query =
            "select * from user_puzzle_data where puzzle_id in ('${
                TextUtils.join("','", puzzleIds.map { it.replace("'", "''") })
            }')"
        // Example: ids a and b'c give the clause in ('a','b''c'). Ids without a saved row are
        // simply missing from the returned map.
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        var userPuzzleData = buildUserPuzzleData(cursor)
                        // Keys come from each row's puzzle_id, and the column is UNIQUE, so there
                        // is at most one entry per id.
                        userPuzzleDataMap[userPuzzleData.id!!] = userPuzzleData
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.logException(PreferenceStore::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return userPuzzleDataMap
    }

    /**
     * Saves user puzzle data.
     *
     * @param dba database to write to, or null to use a new transaction
     * @param puzzleData user puzzle data to save
     * @return true/false
     */
    fun saveUserPuzzleData(dba: SQLiteDatabase?, puzzleData: UserPuzzleData): Boolean {
        // Uses the same transaction handling as insertPuzzle: it commits here only when no
        // database was passed in, and otherwise the caller's transaction decides.
        var autoCommit = dba == null
        val db = dba ?: PuzzleDbHelper.getInstance()!!.writableDatabase!!.apply {
            beginTransaction()
        }
        try {
            val cv = ContentValues()
            cv.put("puzzle_id", puzzleData.id)
            cv.put("win_count", puzzleData.winCount)
            cv.put("lose_count", puzzleData.loseCount)
            cv.put("best_move_record", puzzleData.bestMoveRecord)
            cv.put("upsync_pending", if (puzzleData.upSyncPending) 1 else 0)
            cv.put(
                "last_modification_time",
                puzzleData.lastModificationTime
            )

            // Replaces any existing row for this puzzle_id, so the saved counts overwrite the old
            // ones rather than being added to them.
            db.insertWithOnConflict(
                "user_puzzle_data",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (autoCommit)
                db.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
            return false
        } finally {
            if (autoCommit)
                db.endTransaction()
        }
        return true
    }

    /**
     * Insert a list of puzzles.
     *
     * @param puzzles List of puzzles
     */
    fun insertPuzzles(puzzles: List<Puzzle>) {
        // All puzzles are written in one transaction. insertPuzzle joins it because it receives
        // db, so it does not commit on its own.
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        db.beginTransaction()
        try {
            var allInserted = true
            // After the first failed insert the remaining puzzles are skipped and the transaction
            // is never marked successful, so endTransaction rolls back every row. Example: with
            // three puzzles where the second fails, the third is not attempted and none of the
            // three stay in the table.
            puzzles.forEach { puzzle ->
                if (!allInserted)
                    return@forEach

                allInserted = insertPuzzle(db, puzzle)
            }
            if (allInserted) {
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            db.endTransaction()
        }
    }


    /**
     * Returns puzzle last modification time.
     *
     * @return last modification time
     */
    fun getLastModificationTime(): Long {
        val db = PuzzleDbHelper.getInstance()!!.writableDatabase!!
        var time = 0L
        // Sorting in descending order puts the newest time first. An empty table leaves the result
        // at 0.
        val query = "select last_modification_time from " +
                "puzzle order by last_modification_time desc"
        val cursor: Cursor? = db.rawQuery(query, null)
        try {
            if (cursor != null && cursor.moveToFirst()) {
                time = cursor.getLong(cursor.getColumnIndex("last_modification_time"))
            }
        } catch (e: Exception) {
            Logger.logException(PuzzleDao::class.java.simpleName, e)
        } finally {
            cursor?.close()
        }
        return time
    }

    /**
     * Unlock puzzle
     *
     * @param puzzleId puzzle id
     */
    fun unlockPuzzle(puzzleId: String) {
        // Reads the full row, sets the flag and writes every column back through insertPuzzle in
        // its own transaction, so the other stored values are kept as read. getPuzzle requires the
        // id to exist.
        getPuzzle(puzzleId).let {
            it.apply {
                isPuzzleUnlocked = true
            }
            insertPuzzle(null, it)
        }
    }
}
