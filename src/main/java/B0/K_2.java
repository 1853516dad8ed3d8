package B0;

import android.os.Handler;

import app.signin.SignInCallbacks;
import app.signin.SignInDataResult;
import app.signin.SignInServiceStub;

import java.util.function.Consumer;

/**
 * The sign-in callback stub the app hands to the sign-in service. Replies are delivered to
 * receiver on handler d.
 */
public final class K_2 extends SignInServiceStub {
    public final Handler d;
    public final Consumer<SignInDataResult> receiver;

    public K_2(Handler handler, Consumer<SignInDataResult> receiver) {
        super(SignInCallbacks.class.getName(), 0);
        this.d = handler;
        this.receiver = receiver;
    }
}
