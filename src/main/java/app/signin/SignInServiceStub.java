package app.signin;

import A1.p_2;

import B0.K_2;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Dispatches incoming binder transactions by code. Only codes 3, 4, 6, 7, 8 and 9 are accepted.
 */
public abstract class SignInServiceStub extends L0.b_2 implements SignInCallbacks {
    public SignInServiceStub(String str, int flags) {
        super(str, flags);
    }

    @Override
    public final boolean g(int code, Parcel parcel, Parcel reply) {
        switch (code) {
            case 3:
                ConnectionResult account = (ConnectionResult) L0.c_2.a(parcel, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult) L0.c_2.a(parcel, SignInResult.CREATOR);
                L0.c_2.b(parcel);
                break;
            case 4:
            case 6:
                Status status = (Status) L0.c_2.a(parcel, Status.CREATOR);
                L0.c_2.b(parcel);
                break;
            default:
                return false;
            case 7:
                Status signInStatus = (Status) L0.c_2.a(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) L0.c_2.a(parcel, GoogleSignInAccount.CREATOR);
                L0.c_2.b(parcel);
                break;
            case 8:
                SignInDataResult signInDataResult = (SignInDataResult) L0.c_2.a(parcel, SignInDataResult.CREATOR);
                L0.c_2.b(parcel);
                // Only code 8 acts on what it reads. This cast requires the stub to be a K_2, and
                // the result is posted through its d rather than handled inline.
                K_2 callbacks = (K_2) this;
                callbacks.d.post(new p_2(callbacks, 3, signInDataResult));
                break;
            case 9:
                TokenListResult tokenListResult = (TokenListResult) L0.c_2.a(parcel, TokenListResult.CREATOR);
                L0.c_2.b(parcel);
                break;
        }
        reply.writeNoException();
        return true;
    }
}
