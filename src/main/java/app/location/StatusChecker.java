package app.location;

import app.runnables.DispatchRunnable;

import com.selvaren.express.LocationForegroundService;

/**
 * Posted on the service handler; each run polls the back end once on a worker thread
 * (DispatchRunnable type 4), which posts the next run.
 */
public final class StatusChecker implements Runnable {
    public final LocationForegroundService service;

    public StatusChecker(LocationForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        new Thread(new DispatchRunnable(this.service, 4, this), "statusChecker").start();
    }
}
