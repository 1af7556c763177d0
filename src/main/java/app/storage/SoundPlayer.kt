/*
 * Plays the game's short sound effects through one shared SoundPool. loadSounds must run first: it
 * loads every asset and stores the returned ids, which stay 0 until then. playSoundIfEnabled
 * checks the SOUND setting on the caller's thread, then hands the play to the shared background
 * pool, where playSound maps the type to its id. SoundPool decodes loads asynchronously, so a
 * sound played right after loadSounds may be silent.
 */
package app.storage

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.model.SoundType
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType

import puzzle.sync.PuzzleManager

object SoundPlayer {

    private var moveSoundId: Int = 0
    private var winSoundId: Int = 0
    private var loseSoundId: Int = 0
    private var chatSoundId: Int = 0
    private var beatSoundId: Int = 0
    private var tickSoundId: Int = 0
    private var tubeFillSoundId: Int = 0
    private var waterDropOneId: Int = 0
    private var waterDropTwoId: Int = 0
    private var waterDropThreeId: Int = 0

    /**
     * Only one stream plays at a time. Every play uses the same priority, so starting a sound
     * stops the one still playing. srcQuality 0 is the default.
     */
    private val soundPool = SoundPool(
        1, // MAX_STREAMS
        AudioManager.USE_DEFAULT_STREAM_TYPE, // streamType
        0
    ) // srcQuality

    /**
     * Any type not matched below plays moveSoundId; exceptions are logged, not thrown.
     */
    private fun playSound(soundType: SoundType) {
        try {
            var soundId = moveSoundId
            if (soundType == SoundType.LOOSE_GAME) {
                soundId = loseSoundId
            } else if (soundType == SoundType.WIN_GAME) {
                soundId = winSoundId
            } else if (soundType == SoundType.CHAT) {
                soundId = chatSoundId
            } else if (soundType == SoundType.BEAT) {
                soundId = beatSoundId
            } else if (soundType == SoundType.TUBE_FILL) {
                soundId = tubeFillSoundId
            } else if (soundType == SoundType.TICK) {
                soundId = tickSoundId
            } else if (soundType == SoundType.WATER_DROP_ONE) {
                soundId = waterDropOneId
            } else if (soundType == SoundType.WATER_DROP_TWO) {
                soundId = waterDropTwoId
            } else if (soundType == SoundType.WATER_DROP_THREE) {
                soundId = waterDropThreeId
            }

            // Left and right volume are 0.9, priority is 1, loop 0 plays the sound once, and rate
            // 1 is normal speed.
            soundPool.play(
                soundId,
                0.9f,
                0.9f,
                1, 0, 1f
            )
        } catch (e: Exception) {
            Logger.logException(SoundPlayer::class.java.simpleName, e)
        }
    }

    fun playSoundIfEnabled(context: Context, soundType: SoundType) {
        val soundSetting =
            PuzzleManager.loadSetting(context, SettingType.SOUND)
        // Only exactly ON plays; any other status is silent.
        if (soundSetting == SettingStatus.ON) {
            try {
                // Runs on a background thread from ExecutorHolder; a failure to submit is logged
                // instead of propagating.
                ExecutorHolder.executorService.execute {
                    playSound(soundType)
                }
            } catch (e: Exception) {
                Logger.logException(SoundPlayer::class.java.simpleName, e)
            }
        }
    }

    // load sound files to memory
    fun loadSounds() {
        try {
            // Locking on the class keeps two concurrent loadSounds calls from interleaving their
            // writes to the id fields.
            synchronized(SoundPlayer::class.java) {
                // openFd needs the asset stored uncompressed in the package, or it throws; the
                // trailing 1 is the load priority.
                winSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/win_game.mp3"
                    ), 1
                )

                loseSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/lose_game.mp3"
                    ), 1
                )

                moveSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/move.mp3"
                    ), 1
                )

                chatSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/chat.mp3"
                    ), 1
                )

                beatSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/beat.mp3"
                    ), 1
                )

                tubeFillSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/tube_fill.mp3"
                    ), 1
                )

                // TICK plays the put.mp3 asset.
                tickSoundId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/put.mp3"
                    ), 1
                )

                waterDropOneId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/water1.mp3"
                    ), 1
                )

                waterDropTwoId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/water2.mp3"
                    ), 1
                )

                waterDropThreeId = soundPool.load(
                    SelriVioApplication.instance.assets.openFd(
                        "sounds/water3.mp3"
                    ), 1
                )
            }
        } catch (e: Exception) {
            // Every load shares this one try, so the first failing file stops the rest. Ids
            // already set keep their new values, and later ones stay as they were.
            Logger.logException(SoundPlayer::class.java.simpleName, e)
        }
    }
}
