package app.dorsano.schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DefaultSchedulersProvider : SchedulersProvider {
    override fun getMainScheduler(): Scheduler = AndroidSchedulers.mainThread()

    override fun getBackgroundScheduler(): Scheduler = Schedulers.io()

    override fun getSingleScheduler(): Scheduler = Schedulers.single()
}
