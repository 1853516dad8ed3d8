package app.binder;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of a binder proxy: it keeps the remote binder and the interface descriptor that calls to it
 * are written under. The flags argument is accepted but not kept.
 */
public class BaseProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public BaseProxy(IBinder remote, String descriptor, int flags) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
