package app.signin;

import A0.p_2;
import A0.r_2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import t2.m_2;

/**
 * Result of a sign-in call: a version, a result code and an optional intent.
 */
public final class SignInResult extends D0.a_2 implements p_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR = new r_2(21);
    public final Intent data;
    public final int resultCode;
    public final int versionCode;

    public SignInResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final Status getStatus() {
        // Only result code 0 gives Status.e; any other code, negative ones included, gives
        // Status.g.
        return this.resultCode == 0 ? Status.e : Status.g;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.versionCode;
        // Everything up to a0 goes inside the header opened here. Field numbers 1 to 3 must stay
        // in this order and numbering.
        int start = m_2.Y(20293, parcel);
        m_2.b0(parcel, 1, 4);
        parcel.writeInt(version);
        int code = this.resultCode;
        m_2.b0(parcel, 2, 4);
        parcel.writeInt(code);
        m_2.U(parcel, 3, this.data, flags);
        m_2.a0(start, parcel);
    }
}
