package app.base;

import rx.Scheduler;

/**
 * Base of the presenters and interactors. Callers pass (AndroidSchedulers.mainThread(),
 * Schedulers.io()): the work subscribes on the second (io) and its results are observed on the
 * first (the main thread). canceled tells a subclass that its presenter is gone.
 */
public abstract class BasePresenter {

    protected Scheduler subscribeScheduler;
    protected Scheduler observeScheduler;
    protected boolean canceled = false;

    public BasePresenter(Scheduler observeScheduler, Scheduler subscribeScheduler) {
        this.observeScheduler = observeScheduler;
        this.subscribeScheduler = subscribeScheduler;
    }
}
