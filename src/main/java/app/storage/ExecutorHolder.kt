/*
 * Holds shared executors: a cached background pool that SoundPlayer submits to, and a main-thread
 * executor.
 */
package app.storage

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ExecutorHolder {

    /**
     * Creates threads on demand and reuses idle ones, so concurrent tasks never wait for a free
     * thread.
     */
    val executorService: ExecutorService = Executors.newCachedThreadPool()

    private val mainThreadExecutor: Executor = MainThreadExecutor()

    // Runs every task on the main thread.
    private class MainThreadExecutor : Executor {
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            mainHandler.post(command)
        }
    }

}
