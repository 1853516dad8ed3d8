/*
 * Wraps one of three NavigationActivity message methods as a Runnable, chosen by kind when run.
 * Kind 0 shows the no-routes message, 1 the route error, and any other value, such as 2, the
 * arrival message.
 */
package app.location;

import com.selvaren.express.NavigationActivity;

public final class NavigationRunnable implements Runnable {
    public final NavigationActivity activity;
    public final int kind;

    public NavigationRunnable(NavigationActivity navigationActivity, int kind) {
        this.kind = kind;
        this.activity = navigationActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                NavigationActivity.showNoRoutesMessage(this.activity);
                break;
            case 1:
                NavigationActivity.showRouteErrorMessage(this.activity);
                break;
            default:
                NavigationActivity.showArrivedMessage(this.activity);
                break;
        }
    }
}
