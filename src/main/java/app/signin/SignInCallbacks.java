package app.signin;

import android.os.IInterface;

/**
 * The binder interface of the sign-in callbacks that SignInServiceStub serves.
 */
public interface SignInCallbacks extends IInterface {
}
