package app.location;

import android.webkit.PermissionRequest;
import android.webkit.WebView;

import app.runnables.DispatchRunnable;

import com.selvaren.express.MainActivity;

/**
 * Kind 2 answers a page's permission request through MainActivity. Kind 3, posted on the WebView, swaps
 * the loading frame of the activity that holds it for the web frame.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final MainActivity activity;

    public ActionTask(int kind, Object target) {
        this(kind, target, null);
    }

    public ActionTask(int kind, Object target, MainActivity activity) {
        this.kind = kind;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                this.activity.answerPermissionRequest((PermissionRequest) this.target);
                break;
            default:
                MainActivity mainActivity = (MainActivity) ((WebView) this.target).getContext();
                new DispatchRunnable(mainActivity.loadingFrame, 6, mainActivity.webFrame).run();
                break;
        }
    }
}
