/*
 * Decodes one of three sign-in reply types from a SafeParcel object, chosen by kind.
 * createFromParcel walks the fields up to the object's end, keeps those the kind knows, then
 * builds the result; newArray picks the array type by the same kind.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * The Parcelable.Creator of the sign-in replies. Kind 21 reads a SignInResult, 22 a TokenListResult
 * and any other kind a SignInDataResult, each field by the number its writeToParcel gives it.
 * Unknown fields are skipped.
 */
public final class SignInResultCreator implements Parcelable.Creator {
    public final int kind;

    public SignInResultCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the offset where this object ends; the loop reads fields
        // until the position reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: 0 for the ints, null for the rest.
        int versionCode = 0;
        int resultCode = 0;
        Intent data = null;
        ArrayList<String> tokens = null;
        String token = null;
        ConnectionResult account = null;
        SignInDetail detail = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int field = SafeParcelReader.getFieldId(header);
            // Field 1 is a token list for kind 22 but a version code for the other kinds, so the
            // kind is tested before the number.
            if (this.kind == 22 && field == 1) {
                tokens = SafeParcelReader.createStringList(parcel, header);
            } else if (this.kind == 22 && field == 2) {
                token = SafeParcelReader.createString(parcel, header);
            } else if (this.kind != 22 && field == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (this.kind == 21 && field == 2) {
                resultCode = SafeParcelReader.readInt(parcel, header);
            } else if (this.kind == 21 && field == 3) {
                data = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            } else if (this.kind == 23 && field == 2) {
                account = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
            } else if (this.kind == 23 && field == 3) {
                detail = SafeParcelReader.createParcelable(parcel, header, SignInDetail.CREATOR);
            } else {
                // Skipping by the header's size keeps the position in step, e.g. kind 22 skips a
                // field 3 and kind 21 a field 4.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Checks that the loop stopped exactly at the end offset, so a field that ran past it
        // fails here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        switch (this.kind) {
            case 21:
                return new SignInResult(versionCode, resultCode, data);
            case 22:
                return new TokenListResult(token, tokens);
            default:
                // Every kind but 21 and 22, not only 23, yields a SignInDataResult; for kind 20
                // its account and detail stay null, since fields 2 and 3 are skipped.
                return new SignInDataResult(versionCode, account, detail);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 21:
                return new SignInResult[size];
            case 22:
                return new TokenListResult[size];
            default:
                return new SignInDataResult[size];
        }
    }
}
