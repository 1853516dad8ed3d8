package app.signin;

import A0.p_2;
import A0.r_2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import t2.m_2;

/**
 * Result holding one token and a list of tokens.
 */
public final class TokenListResult extends D0.a_2 implements p_2 {
    public static final Parcelable.Creator<TokenListResult> CREATOR = new r_2(22);
    public final List tokens;
    public final String token;

    public TokenListResult(String token, ArrayList tokens) {
        this.tokens = tokens;
        this.token = token;
    }

    @Override
    public final Status getStatus() {
        // The status depends only on token. A non-null token gives Status.e even when tokens is
        // null or empty.
        return this.token != null ? Status.e : Status.g;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = m_2.Y(20293, parcel);
        List list = this.tokens;
        // A null list is skipped entirely, so field 1 is left out rather than written as an empty
        // list.
        if (list != null) {
            int listStart = m_2.Y(1, parcel);
            parcel.writeStringList(list);
            m_2.a0(listStart, parcel);
        }
        m_2.V(parcel, 2, this.token);
        m_2.a0(start, parcel);
    }
}
