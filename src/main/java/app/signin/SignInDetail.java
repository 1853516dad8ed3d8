package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The detail part of a sign-in reply. It has no fields of its own: it writes an empty object
 * header, and its creator skips whatever fields a newer writer put inside one.
 */
public final class SignInDetail extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInDetail> CREATOR = new Parcelable.Creator<SignInDetail>() {
        @Override
        public SignInDetail createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new SignInDetail();
        }

        @Override
        public SignInDetail[] newArray(int size) {
            return new SignInDetail[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
