/*
 * Carries a version code, a ConnectionResult named account and a SignInDetail as a safe
 * parcelable. writeToParcel writes them as fields 1, 2 and 3 within one object header, and CREATOR
 * handles reading them back.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInDataResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInDataResult> CREATOR = new SignInResultCreator(23);
    public final ConnectionResult account;
    public final SignInDetail detail;
    public final int versionCode;

    public SignInDataResult(int versionCode, ConnectionResult account, SignInDetail detail) {
        this.versionCode = versionCode;
        this.account = account;
        this.detail = detail;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.versionCode;
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        // With the last argument false, a null account or detail is left out of the parcel rather
        // than written as null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.detail, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
