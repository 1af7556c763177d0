/*
 * Carries no data: the caller learns only which way the sync ended.
 */
package com.selrivio.water.sort.puzzle.model

/**
 * Told how a cloud puzzle sync ended: success once a short page finishes the run, failure when
 * the read is cancelled.
 */
interface SyncCallback {
    fun success()

    fun failure()
}
