/*
 * Routes a view click to one of two NavigationActivity handlers chosen by kind. Kind 0 calls
 * onStopNavClick, and every other value, such as 1, calls onStartNavClick; the clicked view is
 * passed through.
 */
package app.location;

import android.view.View;

import com.selvaren.express.NavigationActivity;

public final class NavigationClickListener implements View.OnClickListener {
    public final NavigationActivity activity;
    public final int kind;

    public NavigationClickListener(NavigationActivity navigationActivity, int kind) {
        this.kind = kind;
        this.activity = navigationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                NavigationActivity.onStopNavClick(this.activity, view);
                break;
            default:
                NavigationActivity.onStartNavClick(this.activity, view);
                break;
        }
    }
}
