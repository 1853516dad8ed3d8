package app.signin;

import android.os.Handler;

import java.util.function.Consumer;

/**
 * The sign-in callback stub the app hands to the sign-in service. Replies are delivered to
 * receiver on handler.
 */
public final class SignInCallbackStub extends SignInServiceStub {
    public final Handler handler;
    public final Consumer<SignInDataResult> receiver;

    public SignInCallbackStub(Handler handler, Consumer<SignInDataResult> receiver) {
        super(SignInCallbacks.class.getName(), 0);
        this.handler = handler;
        this.receiver = receiver;
    }
}
