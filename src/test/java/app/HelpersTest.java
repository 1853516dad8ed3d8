/*
 * Robolectric tests of small helpers: how UriFileResolver maps content URIs to files under a named
 * root, how ContextReceivers handles flags and permissions, the message formats of three exception
 * types, the main-thread executor, the InsetsCompat wrappers, the kinds of TaskHandler and
 * RouteStep equality. Each test builds its own inputs and shares only the application context.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.SavedStateHandlesVM;

import app.location.RouteStep;
import app.location.TaskHandler;
import app.tasks.ConnectStatusException;
import app.tasks.InsetsCompat;
import app.tasks.MainExecutorHolder;
import app.tasks.MissingFeatureException;
import app.tasks.StatusException;
import app.util.ContextReceivers;
import app.util.UriFileResolver;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.selvaren.express.LocationForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.collections.AbstractList;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void contentUrisResolveUnderTheirRootOnly() throws Exception {
        // The root is made canonical so the expected File compares equal to what the resolver
        // returns.
        File root = Files.createTempDirectory("files").toFile().getCanonicalFile();
        UriFileResolver resolver = new UriFileResolver();
        resolver.roots.put("files", root);
        // The first segment, files, is the tag looked up in roots, and the rest is decoded, so %20
        // becomes a space.
        assertEquals(new File(root, "a b.txt"), resolver.getFileForUri(Uri.parse("content://x/files/a%20b.txt")));
        try {
            // cache is not a key in roots, so no root is found.
            resolver.getFileForUri(Uri.parse("content://x/cache/a.txt"));
            fail();
        } catch (IllegalArgumentException expected) {
            // unknown tag
        }
        try {
            // The %2F escapes decode into ../ steps that leave the root, which must be refused
            // once the path is resolved.
            resolver.getFileForUri(Uri.parse("content://x/files/..%2F..%2Fetc%2Fpasswd"));
            fail();
        } catch (SecurityException expected) {
            // climbed out of its root
        }
        try {
            // Example: a root named files123 and a sibling named files123-old share a string
            // prefix, so a plain prefix check on the path would let this through.
            resolver.getFileForUri(Uri.parse("content://x/files/..%2F" + root.getName() + "-old%2Fa.txt"));
            fail();
        } catch (SecurityException expected) {
            // a sibling folder whose name begins with the root's
        }
    }

    @Test
    public void notExportedReceiversNeedTheAppsPermission() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { }
        };
        String permission = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        // With the app's own permission denied, a not-exported registration fails, which shows
        // that the permission is required.
        shadowOf(app).denyPermissions(permission);
        try {
            ContextReceivers.registerReceiver(app, receiver, new IntentFilter("x"), null, null, Context.RECEIVER_NOT_EXPORTED);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Permission " + permission + " is required"));
        }
        shadowOf(app).grantPermissions(permission);
        ContextReceivers.registerReceiver(app, receiver, new IntentFilter("x"), null, null, Context.RECEIVER_NOT_EXPORTED);
        List<ShadowApplication.Wrapper> registered = new ArrayList<>(shadowOf(app).getRegisteredReceivers());
        registered.removeIf(wrapper -> wrapper.broadcastReceiver != receiver);
        // The receiver is registered guarded by that permission, so only senders that hold it
        // reach the receiver.
        assertEquals(permission, registered.get(0).broadcastPermission);
        // otherwise only the instant-app bit is passed on
        ContextReceivers.registerReceiver(app, receiver, new IntentFilter("y"), "p", null,
                Context.RECEIVER_EXPORTED | Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        List<ShadowApplication.Wrapper> all = shadowOf(app).getRegisteredReceivers();
        assertEquals(Context.RECEIVER_VISIBLE_TO_INSTANT_APPS, all.get(all.size() - 1).flags);

        ContextReceivers.startForegroundService(app, new Intent(app, LocationForegroundService.class));
        // The shadow records the start, so the component's class name shows where the intent went.
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void exceptionMessagesFollowTheirComments() {
        // Messages read as code, colon, space, message: CANCELED is 16, and a Status made without
        // a message leaves nothing after "7: ".
        assertEquals("16: gone", new StatusException(new Status(CommonStatusCodes.CANCELED, "gone")).getMessage());
        assertEquals("7: ", new ConnectStatusException(new Status(CommonStatusCodes.NETWORK_ERROR)).getMessage());
        Feature feature = new Feature("maps", 3);
        assertEquals("Missing " + feature, new MissingFeatureException(feature).getMessage());
    }

    @Test
    public void mainExecutorRunsOnTheMainThread() throws Exception {
        List<Looper> loopers = new ArrayList<>();
        // execute is called from a second thread; the runnable runs only once the main looper is
        // idled, and it records the looper it ran on.
        Thread other = new Thread(() -> MainExecutorHolder.INSTANCE.backend.execute(() -> loopers.add(Looper.myLooper())));
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper()), loopers);
    }

    @Test
    public void insetsWrappersMakeTheirPlatformCall() {
        // setup() moves the activity to resumed so that its window and insets controller exist.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        InsetsCompat.setLightStatusBars(controller);
        // Only the light-status-bars bit is checked; other appearance bits may also be set.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        WindowInsetsAnimation.Bounds bounds = InsetsCompat.createBounds(Insets.of(1, 2, 3, 4), Insets.of(5, 6, 7, 8));
        assertEquals(Insets.of(5, 6, 7, 8), bounds.getUpperBound());
        // The duration passed in comes back unchanged.
        assertEquals(300L, InsetsCompat.createAnimation(1, null, 300L).getDurationMillis());
    }

    @Test
    public void taskHandlerKinds() {
        List<String> list = List.of("a");
        // Kind 4 returns its argument as is, and kind 5 calls its function and returns the result.
        assertSame(list, new TaskHandler(4, list).invoke());
        assertSame(list, new TaskHandler(5, (kotlin.jvm.functions.Function0<Object>) () -> list).invoke());
        // sneaky lets the lambda throw a checked exception it cannot declare; kind 5 turns
        // SSLPeerUnverifiedException into an empty list.
        kotlin.jvm.functions.Function0<Object> unverified = () -> {
            throw sneaky(new SSLPeerUnverifiedException("peer"));
        };
        assertEquals(List.of(), new TaskHandler(5, unverified).invoke());
        ComponentActivity owner = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // Kind 3 with an activity as owner yields a SavedStateHandlesVM.
        assertTrue(new TaskHandler(3, owner).invoke() instanceof SavedStateHandlesVM);

        // A one-element list whose element is the list itself, used to show how kind 6 prints a
        // self-reference.
        AbstractList<Object> collection = new AbstractList<Object>() {
            public int getSize() { return 1; }
            public Object get(int index) { return this; }
        };
        // Kind 6 prints its argument, writing "(this Collection)" when the argument is the
        // collection itself, while 7 becomes "7".
        assertEquals("(this Collection)", new TaskHandler(6, collection).invoke(collection));
        assertEquals("7", new TaskHandler(6, collection).invoke(7));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Test
    public void routeStepsCompareByAllThreeFields() {
        RouteStep step = new RouteStep(new LatLng(1, 2), "Turn left", 10.0);
        RouteStep same = new RouteStep(new LatLng(1, 2), "Turn left", 10.0);
        assertEquals(step, same);
        assertEquals(step.hashCode(), same.hashCode());
        assertNotEquals(step, new RouteStep(new LatLng(1, 2), "Turn right", 10.0));
        // Equality on the distance follows Double.equals, not ==: 0.0 and -0.0 differ, while NaN
        // equals NaN.
        assertNotEquals(new RouteStep(new LatLng(1, 2), "x", 0.0), new RouteStep(new LatLng(1, 2), "x", -0.0));
        assertEquals(new RouteStep(new LatLng(1, 2), "x", Double.NaN), new RouteStep(new LatLng(1, 2), "x", Double.NaN));
        // toString lists the fields in declaration order and uses LatLng's own lat/lng text.
        assertEquals("Step(endLocation=lat/lng: (1.0,2.0), instruction=Turn left, distanceMeters=10.0)", step.toString());
    }
}
