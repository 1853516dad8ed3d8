/*
 * Defers a NavigationActivity call that takes text. Kind 0 passes the text to showRouteFailure,
 * and any other kind passes it to showVoiceText. The constructor takes the text before the kind.
 */
package app.location;

import com.selvaren.express.NavigationActivity;

public final class NavigationTextRunnable implements Runnable {
    public final NavigationActivity activity;
    public final int kind;
    public final String text;

    public NavigationTextRunnable(NavigationActivity navigationActivity, String text, int kind) {
        this.kind = kind;
        this.activity = navigationActivity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                NavigationActivity.showRouteFailure(this.activity, this.text);
                break;
            default:
                NavigationActivity.showVoiceText(this.activity, this.text);
                break;
        }
    }
}
