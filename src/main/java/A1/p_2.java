package A1;

import B0.K_2;

import app.signin.SignInDataResult;

/**
 * Runs a sign-in reply on the stub's handler. Kind 3 hands a SignInDataResult to the stub's
 * receiver.
 */
public final class p_2 implements Runnable {
    public final K_2 stub;
    public final int kind;
    public final Object result;

    public p_2(K_2 stub, int kind, Object result) {
        this.stub = stub;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                this.stub.receiver.accept((SignInDataResult) this.result);
                break;
        }
    }
}
