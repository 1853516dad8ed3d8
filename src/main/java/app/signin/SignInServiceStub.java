/*
 * Decodes incoming binder transactions by code, reading each code's typed arguments in the order
 * the sender wrote them. Codes 3, 4, 6, 7 and 9 are read and then dropped; only code 8 passes its
 * result on. Unknown codes return false without writing a reply. Handled codes write no exception
 * to the reply and return true.
 */
package app.signin;

import app.binder.BaseStub;
import app.binder.ParcelHelpers;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInServiceStub extends BaseStub implements SignInCallbacks {
    public SignInServiceStub(String descriptor, int flags) {
        super(descriptor, flags);
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply) {
        // The default branch sits among the cases but still only catches codes not listed, such as
        // 5.
        switch (code) {
            case 3:
                // Reads must follow the sender's order: the connection result first, then the
                // sign-in result.
                ConnectionResult account = (ConnectionResult) ParcelHelpers.readTypedObject(parcel, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult) ParcelHelpers.readTypedObject(parcel, SignInResult.CREATOR);
                ParcelHelpers.enforceNoDataAvail(parcel);
                break;
            case 4:
            // Codes 4 and 6 share one layout, a single Status.
            case 6:
                Status status = (Status) ParcelHelpers.readTypedObject(parcel, Status.CREATOR);
                ParcelHelpers.enforceNoDataAvail(parcel);
                break;
            default:
                return false;
            case 7:
                Status signInStatus = (Status) ParcelHelpers.readTypedObject(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelHelpers.readTypedObject(parcel, GoogleSignInAccount.CREATOR);
                ParcelHelpers.enforceNoDataAvail(parcel);
                break;
            case 8:
                SignInDataResult signInDataResult = (SignInDataResult) ParcelHelpers.readTypedObject(parcel, SignInDataResult.CREATOR);
                ParcelHelpers.enforceNoDataAvail(parcel);
                // Only code 8 acts on what it reads. This cast requires the stub to be a
                // SignInCallbackStub, and the result is posted through its handler rather than
                // handled inline.
                SignInCallbackStub callbacks = (SignInCallbackStub) this;
                callbacks.handler.post(new SignInReplyRunnable(callbacks, 3, signInDataResult));
                break;
            case 9:
                TokenListResult tokenListResult = (TokenListResult) ParcelHelpers.readTypedObject(parcel, TokenListResult.CREATOR);
                ParcelHelpers.enforceNoDataAvail(parcel);
                break;
        }
        // Every handled code reaches this line, so each handled transaction gets the no-exception
        // marker in its reply.
        reply.writeNoException();
        return true;
    }
}
