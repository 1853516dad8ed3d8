package app.signin;

/**
 * Runs a sign-in reply on the stub's handler. Kind 3 hands a SignInDataResult to the stub's
 * receiver.
 */
public final class SignInReplyRunnable implements Runnable {
    public final SignInCallbackStub stub;
    public final int kind;
    public final Object result;

    public SignInReplyRunnable(SignInCallbackStub stub, int kind, Object result) {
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
