package app.signin;

import android.os.IBinder;

/**
 * Adds nothing of its own; all three arguments go straight to the superclass.
 */
public final class SignInServiceProxy extends L0.a_2 {
    public SignInServiceProxy(IBinder iBinder, String str, int flags) {
        super(iBinder, str, flags);
    }
}
