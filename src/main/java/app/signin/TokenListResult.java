/*
 * Holds a single token and a list of tokens as a safe parcelable whose status comes from the token
 * alone. writeToParcel stores the list as field 1 and the token as field 2.
 */
package app.signin;

import app.tasks.Result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.List;

public final class TokenListResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<TokenListResult> CREATOR = new SignInResultCreator(22);
    public final List tokens;
    public final String token;

    /**
     * The constructor takes the token before the list, the reverse of the field numbers.
     */
    public TokenListResult(String token, ArrayList tokens) {
        this.tokens = tokens;
        this.token = token;
    }

    @Override
    public final Status getStatus() {
        // The status depends only on token. A non-null token gives RESULT_SUCCESS even when tokens is
        // null or empty.
        return this.token != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        List list = this.tokens;
        // A null list is skipped entirely, and writeString with false likewise omits a null token,
        // so either field can be absent from the parcel.
        if (list != null) {
            SafeParcelWriter.writeStringList(parcel, 1, list, false);
        }
        SafeParcelWriter.writeString(parcel, 2, this.token, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
