/*
 * Gives callers the RxJava schedulers for main-thread, background and single-thread work through
 * one interface, rather than fixed schedulers.
 */
package app.dorsano.schedulers

import io.reactivex.Scheduler

interface SchedulersProvider {
    fun getMainScheduler(): Scheduler
    fun getBackgroundScheduler(): Scheduler
    fun getSingleScheduler(): Scheduler
}
