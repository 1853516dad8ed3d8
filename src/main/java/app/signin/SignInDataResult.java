package app.signin;

import A0.r_2;

import C0.t_2;

import android.os.Parcel;
import android.os.Parcelable;

import t2.m_2;

/**
 * Carries a version, an account and a detail. Unlike the other results, it has no getStatus.
 */
public final class SignInDataResult extends D0.a_2 {
    public static final Parcelable.Creator<SignInDataResult> CREATOR = new r_2(23);
    public final z0.a_2 account;
    public final t_2 detail;
    public final int versionCode;

    public SignInDataResult(int versionCode, z0.a_2 account, t_2 detail) {
        this.versionCode = versionCode;
        this.account = account;
        this.detail = detail;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.versionCode;
        int start = m_2.Y(20293, parcel);
        m_2.b0(parcel, 1, 4);
        parcel.writeInt(version);
        // Written as fields 2 and 3 after the version. Keep these numbers stable.
        m_2.U(parcel, 2, this.account, flags);
        m_2.U(parcel, 3, this.detail, flags);
        m_2.a0(start, parcel);
    }
}
