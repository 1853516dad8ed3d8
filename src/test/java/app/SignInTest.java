/*
 * Checks the sign-in binder types in three ways. Reply objects must survive a write to and read
 * from a Parcel unchanged. SignInCallbackStub must unpack incoming transactions and deliver code 8
 * through its handler. SignInServiceProxy must return the binder it wraps. The helpers roundTrip
 * and call build parcels the way the binder side reads them: call adds the interface token and a
 * leading 1 before each value.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.signin.SignInCallbackStub;
import app.signin.SignInCallbacks;
import app.signin.SignInDataResult;
import app.signin.SignInDetail;
import app.signin.SignInResult;
import app.signin.SignInServiceProxy;
import app.signin.TokenListResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Writes the value, rewinds to position 0 and reads it back with the given creator. A
     * dataAvail of 0 proves the reader consumed exactly the bytes the writer produced.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        return read;
    }

    @Test
    public void repliesReadBackUnchangedWithTheirStatuses() {
        SignInResult result = roundTrip(new SignInResult(1, 0, new Intent("done")), SignInResult.CREATOR);
        assertEquals(1, result.versionCode);
        assertEquals("done", result.data.getAction());
        assertEquals(Status.RESULT_SUCCESS, result.getStatus());
        // A status code of 0 with an intent reads back as RESULT_SUCCESS; a code of -1 with no
        // intent reads back as RESULT_CANCELED.
        assertEquals(Status.RESULT_CANCELED, roundTrip(new SignInResult(1, -1, null), SignInResult.CREATOR).getStatus());

        ArrayList<String> tokens = new ArrayList<>(List.of("t1", "t2"));
        TokenListResult list = roundTrip(new TokenListResult("t", tokens), TokenListResult.CREATOR);
        assertEquals(tokens, list.tokens);
        assertEquals(Status.RESULT_SUCCESS, list.getStatus());
        // Null fields come back as null, and a TokenListResult with no tokens reports
        // RESULT_CANCELED.
        TokenListResult empty = roundTrip(new TokenListResult(null, null), TokenListResult.CREATOR);
        assertNull(empty.tokens);
        assertEquals(Status.RESULT_CANCELED, empty.getStatus());

        SignInDataResult data = roundTrip(new SignInDataResult(2, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), new SignInDetail()), SignInDataResult.CREATOR);
        assertEquals(2, data.versionCode);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, data.account.getErrorCode());
        assertTrue(data.detail instanceof SignInDetail);
    }

    /**
     * Mirrors an incoming binder call: the interface token comes first, then for each value an int
     * 1 marking it non-null, followed by its fields. The parcel is rewound so the stub reads from
     * the start.
     */
    private static Parcel call(Parcelable... values) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(SignInCallbacks.class.getName());
        for (Parcelable value : values) {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        }
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void stubDeliversCode8OnItsHandlerAndRefusesUnknownCodes() throws Exception {
        List<SignInDataResult> received = new ArrayList<>();
        SignInCallbackStub stub = new SignInCallbackStub(new Handler(Looper.getMainLooper()), received::add);
        Parcel reply = Parcel.obtain();
        // transact returns true at once, but the result is delivered only when the main looper
        // runs the posted message. That is why received is still empty before idle.
        assertTrue(stub.transact(8, call(new SignInDataResult(1, null, null)), reply, 0));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.get(0).versionCode);

        assertTrue(stub.transact(4, call(Status.RESULT_SUCCESS), Parcel.obtain(), 0));
        assertTrue(stub.transact(9, call(new TokenListResult("t", null)), Parcel.obtain(), 0));
        // An unknown code with no payload makes transact return false.
        assertFalse(stub.transact(5, call(), Parcel.obtain(), 0));
        try {
            Parcel extra = Parcel.obtain();
            extra.writeInt(1);
            Status.RESULT_SUCCESS.writeToParcel(extra, 0);
            // The trailing int 7 is left unread after the Status, and dispatchTransaction rejects
            // a parcel with leftover data by throwing BadParcelableException.
            extra.writeInt(7);
            extra.setDataPosition(0);
            stub.dispatchTransaction(6, extra, Parcel.obtain());
            fail();
        } catch (BadParcelableException expected) {
            // unread data is refused
        }
    }

    @Test
    public void proxyKeepsItsRemoteBinder() {
        Binder remote = new Binder();
        // assertSame, not assertEquals: asBinder must return the very object passed to the
        // constructor.
        assertSame(remote, new SignInServiceProxy(remote, "app.signin.SignInService", 0).asBinder());
    }
}
