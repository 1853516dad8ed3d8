/*
 * Adds nothing to BaseProxy; the remote binder, descriptor and flags pass straight to its
 * constructor.
 */
package app.signin;

import app.binder.BaseProxy;

import android.os.IBinder;

public final class SignInServiceProxy extends BaseProxy {
    public SignInServiceProxy(IBinder remote, String descriptor, int flags) {
        super(remote, descriptor, flags);
    }
}
