/*
 * Defines the four puzzle difficulty tiers. Each tier supplies a localized name and description
 * from app resources, a default move count, colour resource ids and the tier that follows it. The
 * companion object maps numeric ids back to tiers. It also reads and writes the player's chosen
 * tier in PreferenceStore under the key PREF_DIFFICULTY_LEVEL, and falls back to EASY's id when
 * nothing is stored there.
 */
package com.selrivio.water.sort.puzzle.model

import prefs.PreferenceStore
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R

/**
 * The persisted and looked-up value is id, not the ordinal. Ids run from 2 to 5, so valueOf(1) has
 * no match.
 */
enum class DifficultyLevel(private val id: Int, private val description: String) {
    EASY(2, "Easy") {
        override fun levelDescription(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.EASY)

        override fun levelName(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.EASY)

        override fun nextLevel() = MEDIUM
        override fun puzzlePrefix(): String = "Puzzle "
        // The default move count grows by one per tier, from 2 for EASY to 5 for EXPERT.
        override fun defaultMaxMoves(): Int = 2
        override fun progressBackgroundColor(): Int = R.color.easy_level_faded
        override fun progressColor(): Int = R.color.easy_level_default
        override fun textColor(): Int = R.color.easy_level_text
    },
    MEDIUM(3, "Medium") {
        override fun levelDescription(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.MEDIUM)

        override fun levelName(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.MEDIUM)

        override fun nextLevel() = HARD
        override fun puzzlePrefix(): String = "Puzzle "
        override fun defaultMaxMoves(): Int = 3
        override fun progressBackgroundColor(): Int = R.color.easy_level_faded
        override fun progressColor(): Int = R.color.easy_level_default
        override fun textColor(): Int = R.color.easy_level_text
    },
    HARD(4, "Hard") {
        override fun levelDescription(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.HARD)

        override fun levelName(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.HARD)

        override fun nextLevel() = EXPERT
        override fun puzzlePrefix(): String = "Puzzle "
        override fun defaultMaxMoves(): Int = 4
        override fun progressBackgroundColor(): Int = R.color.easy_level_faded
        override fun progressColor(): Int = R.color.easy_level_default
        override fun textColor(): Int = R.color.easy_level_text
    },
    EXPERT(5, "Expert") {
        override fun levelDescription(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.EXPERT)

        override fun levelName(): String =
            SelriVioApplication.instance.resources
                .getString(R.string.EXPERT)

        // EXPERT ends the chain EASY to MEDIUM to HARD to EXPERT, so callers that step through
        // nextLevel must handle null here.
        override fun nextLevel(): DifficultyLevel? = null
        override fun puzzlePrefix(): String = "Puzzle "
        override fun defaultMaxMoves(): Int = 5
        override fun progressBackgroundColor(): Int = R.color.easy_level_faded
        override fun progressColor(): Int = R.color.easy_level_default
        override fun textColor(): Int = R.color.easy_level_text
    };

    fun id() = id

    fun description() = description

    abstract fun nextLevel(): DifficultyLevel?

    abstract fun puzzlePrefix(): String

    abstract fun defaultMaxMoves(): Int

    abstract fun progressBackgroundColor(): Int

    abstract fun progressColor(): Int

    abstract fun textColor(): Int

    abstract fun levelDescription(): String

    abstract fun levelName(): String

    companion object {
        private val levels = hashMapOf<Int, DifficultyLevel>()

        init {
            entries.forEach {
                levels[it.id] = it
            }
        }

        /**
         * The !! throws NullPointerException for any id outside 2 to 5.
         */
        fun valueOf(id: Int) = levels[id]!!

        /**
         * With nothing stored, this yields EASY. A stored value that no tier carries makes valueOf
         * throw.
         */
        fun selectedLevel(): DifficultyLevel = valueOf(
            PreferenceStore.getInt(
                SelriVioApplication.instance,
                "PREF_DIFFICULTY_LEVEL",
                EASY.id
            )
        )

        /**
         * Lists the tiers from easiest to hardest, building a new list on every call.
         */
        fun displayLevels() = listOf(
            EASY,
            MEDIUM,
            HARD,
            EXPERT,
        )

        /**
         * Stores only the tier's id, which selectedLevel later turns back into the tier through
         * valueOf.
         */
        fun setSelectedLevel(level: DifficultyLevel) =
            PreferenceStore.putInt(
                SelriVioApplication.instance,
                "PREF_DIFFICULTY_LEVEL",
                level.id
            )

    }
}
