/*
 * Bundles several small functions in one class, choosing the behavior by kind and casting target
 * to whatever that kind needs. The no-argument invoke handles kinds 3 and 4, plus a fallback that
 * calls target as a Function0. The one-argument invoke handles kind 0 (a messaging token for a
 * MainActivity) and kind 1 (a location for a NavigationActivity), plus a fallback that formats a
 * collection element. A handler must be called through the arity that matches its kind, since the
 * casts fail otherwise: kind 0 called with no argument would cast MainActivity to Function0 and
 * throw ClassCastException.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selvaren.express.MainActivity;
import com.selvaren.express.NavigationActivity;

import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TaskHandler implements Function0<Object>, Function1<Object, Object> {
    public final int kind;
    public final Object target;

    public TaskHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        Object result;
        // Kinds 3 and 4 answer directly. Any other kind calls target as a Function0 and falls back to
        // an empty list if that throws SSLPeerUnverifiedException.
        switch (this.kind) {
            case 3:
                // Kind 3 needs target to be a ViewModelStoreOwner and returns the saved-state
                // handles view model from it.
                result = SavedStateHandleSupport.getSavedStateHandlesVM((ViewModelStoreOwner) this.target);
                break;
            case 4:
                // Kind 4 just returns target, which must already be a List.
                result = (List) this.target;
                break;
            default:
                try {
                    // lets the catch below compile: the wrapped call may throw this checked exception
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    result = (List) ((Function0) this.target).invoke();
                } catch (SSLPeerUnverifiedException unused) {
                    // The fallback yields an empty list only for this exception; any other
                    // exception from target propagates.
                    result = CollectionsKt.emptyList();
                }
                break;
        }
        return result;
    }

    @Override
    public Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            // Kind 0: target is MainActivity and obj is the token string. A blank token is neither
            // stored nor sent.
            case 0:
                String str = (String) obj;
                Log.e("MainActivity", "FCM_DEBUG_TOKEN received");
                // A null token throws here, before the blank check.
                Intrinsics.checkNotNull(str);
                if (!StringsKt.isBlank(str)) {
                    Context context = (MainActivity) this.target;
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // The token is saved under fcm_token in the private mcddealer_prefs
                    // preferences before it is sent, and apply writes it asynchronously.
                    applicationContext.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).edit().putString("fcm_token", str).apply();
                    Context applicationContext2 = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                    TokenSender.sendToken(applicationContext2, str);
                }
                result = Unit.INSTANCE;
                break;
            case 1:
                Location location = (Location) obj;
                NavigationActivity navigationActivity = (NavigationActivity) this.target;
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    LatLng latLng = new LatLng(latitude, longitude);
                    Double d = navigationActivity.destLat;
                    // Kind 1 requires destLat and destLng to be set on the activity; a null in
                    // either throws NullPointerException here.
                    Intrinsics.checkNotNull(d);
                    double destLatValue = d.doubleValue();
                    Double d2 = navigationActivity.destLng;
                    Intrinsics.checkNotNull(d2);
                    navigationActivity.requestRouteAndDraw(latLng, new LatLng(destLatValue, d2.doubleValue()));
                } else {
                    Double d3 = navigationActivity.destLat;
                    Intrinsics.checkNotNull(d3);
                    double destLatValue2 = d3.doubleValue();
                    Double d4 = navigationActivity.destLng;
                    Intrinsics.checkNotNull(d4);
                    double destLngValue2 = d4.doubleValue();
                    // Without a location, the destination is passed as both origin and
                    // destination.
                    LatLng latLng2 = new LatLng(destLatValue2, destLngValue2);
                    Double d5 = navigationActivity.destLat;
                    Intrinsics.checkNotNull(d5);
                    double destLatValue3 = d5.doubleValue();
                    Double d6 = navigationActivity.destLng;
                    Intrinsics.checkNotNull(d6);
                    navigationActivity.requestRouteAndDraw(latLng2, new LatLng(destLatValue3, d6.doubleValue()));
                }
                result = Unit.INSTANCE;
                break;
            default:
                // When the element is the collection itself, a fixed label is returned instead of
                // calling toString on it, which would recurse without end.
                result = obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
                break;
        }
        return result;
    }
}
