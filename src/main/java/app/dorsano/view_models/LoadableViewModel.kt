/*
 * Base ViewModel that runs RxJava work on a background scheduler and exposes loading and error
 * state as LiveData. Every subscription goes into one CompositeDisposable, which is disposed when
 * the model is cleared.
 */
package app.dorsano.view_models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.dorsano.schedulers.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

open class LoadableViewModel(): ViewModel() {
    val errorMessage = MutableLiveData<String>()
    val isLoading = MutableLiveData<Boolean>()
    val compositeDisposable = CompositeDisposable()
    var isInForeground = false

    override fun onCleared() {
        super.onCleared()
        // This cancels any work still running. A disposed CompositeDisposable also disposes
        // anything added to it later.
        compositeDisposable.dispose()
    }


    /**
     * isLoading is set with value, not postValue, so this must be called on the main thread.
     * Nothing here sets it back to false.
     */
    fun <T> backgroundObserver(
        flowable: Flowable<T>,
        nextConsumer: Consumer<in T>,
        errorConsumer: Consumer<in Throwable>,
        schedulersProvider: SchedulersProvider?
    ) {
        isLoading.value = true
        compositeDisposable.add(
            flowable
                .subscribeOn(schedulersProvider!!.getBackgroundScheduler())
                .observeOn(schedulersProvider.getMainScheduler())
                .subscribe(nextConsumer, errorConsumer)
        )
    }

    fun completeOnBackground(
        completable: Completable, schedulersProvider: SchedulersProvider?
    ) {
        // Only the subscription is moved to the background. The result is not observed on the main
        // thread and completion is not reported back; an error is posted to errorMessage.
        compositeDisposable.add(
                completable
                    .subscribeOn(schedulersProvider!!.getBackgroundScheduler())
                .subscribe({}, { e -> errorMessage.postValue(e.message) })
        )
    }
}
