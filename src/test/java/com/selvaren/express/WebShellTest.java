package com.selvaren.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.location.ChromeClient;
import app.location.TaskHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private StandInServer server;
    private Application app;
    private MainActivity activity;
    /**
     * Every answer given to the page's file callback, in order; a null entry means the page was
     * told that no file was chosen.
     */
    private final List<Uri[]> delivered = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = delivered::add;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8765);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settles the permission request MainActivity makes while being set up with two denials
        // (-1 is PERMISSION_DENIED), so each test starts with no request open.
        answerPermissions(-1, -1);
    }

    // Answers the last permission request as the system's dialog would.
    private void answerPermissions(int... results) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Calling onRequestPermissionsResult directly skips the platform dispatch that clears this
        // flag. If the flag stayed set, the activity's next permission request would be turned
        // away as a second request at once.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The results array lines up with the requested permissions: 0 grants and -1 denies.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs each task that falls due, so
        // postDelayed work fires only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void finishedPageIsRevealedAfter250ms() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, activity.webView.getUrl());
        // At 200 ms the loading frame still shows and at 300 ms it is gone, which puts the reveal
        // delay between the two.
        idle(200);
        assertEquals(View.VISIBLE, activity.loadingFrame.getVisibility());
        idle(100);
        assertEquals(View.GONE, activity.loadingFrame.getVisibility());
        assertEquals(View.VISIBLE, activity.webFrame.getVisibility());
    }

    @Test
    public void sessionStartsTrackingAndLogoutStopsIt() {
        activity.saveSession(7, "2");
        assertEquals(7, app.getSharedPreferences("mcddealer_prefs", 0).getInt("user_id", 0));
        assertEquals("2", app.getSharedPreferences("mcddealer_prefs", 0).getString("status", ""));
        // getNextStartedService pops the start that saveSession made, so this start can be checked
        // only once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_REEVALUATE_LOCATION_MODE", started.getAction());
        activity.logout();
        // Logging out removes user_id and stops the same service that saveSession started.
        assertFalse(app.getSharedPreferences("mcddealer_prefs", 0).contains("user_id"));
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backgroundLocationIsExplainedBeforeItIsAsked() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // A second activity is built after the grant, so its startup sees fine location already
        // held and shows the background-location explanation.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work queued by the click before the dialog and the new
        // request are checked.
        idle(10);
        assertFalse(dialog.isShowing());
        assertEquals("android.permission.ACCESS_BACKGROUND_LOCATION", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageOpensBothNavigationScreensWithTheirExtras() {
        activity.openNavigation("A-1", "10.7", "-71.6");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("A-1", map.getStringExtra("order_number"));
        assertEquals("-71.6", map.getStringExtra("dest_lng"));
        activity.openInAppNavigation("10.7", "-71.6", "10.69", "-71.63");
        Intent turnByTurn = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppNavigationActivity.class.getName(), turnByTurn.getComponent().getClassName());
        assertEquals("10.69", turnByTurn.getStringExtra("origin_lat"));
    }

    /**
     * Builds the page's file-chooser options with a single accepted type. capture marks a request
     * for a fresh camera picture, and createIntent gives a plain ACTION_GET_CONTENT for that type.
     */
    private WebChromeClient.FileChooserParams params(String type, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }

    @Test
    public void cameraUploadAsksCameraFirstThenDeliversThePhotoOnce() {
        // With CAMERA denied, the chooser keeps the camera intent aside in pendingCameraIntent and
        // asks for the permission before it starts any activity.
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        ChromeClient chrome = new ChromeClient(activity);
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params("image/*", true)));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.pendingCameraIntent.getAction());
        Uri photo = activity.webCameraImageUri;
        assertEquals("content", photo.getScheme());
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // 0 is PERMISSION_GRANTED, and the grant just above makes a later permission check agree
        // with this answer.
        answerPermissions(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result carries no data intent, so the delivered URI can only be the one kept in
        // webCameraImageUri. Exactly one delivery and a cleared callback are expected.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, delivered.size());
        assertEquals(photo, delivered.get(0)[0]);
        assertNull(activity.webFilePathCallback);
    }

    @Test
    public void galleryAndOtherTypesAndASecondRequest() {
        ChromeClient chrome = new ChromeClient(activity);
        // An image type without capture goes through a system chooser rather than straight to the
        // camera.
        chrome.onShowFileChooser(activity.webView, callback, params("image/png", false));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // a second request answers the first with null
        chrome.onShowFileChooser(activity.webView, callback, params("application/pdf", false));
        // Both requests use the same callback, so this first entry is the null that closed out the
        // first request.
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        // The PDF request is started with the page's type set on the intent itself.
        Intent own = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", own.getType());
        // Cancelling still answers the page, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(own, Activity.RESULT_CANCELED, null);
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
    }

    @Test
    public void pagePermissionIsGrantedWhenHeldAndDeniedOnRefusal() {
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://dealers.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant " + resources[0]); }
            public void deny() { answers.add("deny"); }
        };
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        // CAMERA is denied, so the client asks the system for it, and idle lets any queued step
        // run before the request is checked.
        new ChromeClient(activity).onPermissionRequest(request);
        idle(10);
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(-1);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // CAMERA is now held, so the page's video request is granted without asking again.
        new ChromeClient(activity).onPermissionRequest(request);
        idle(10);
        // The order shows the refusal was answered with deny before the second request was
        // granted.
        assertEquals(List.of("deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
    }

    @Test
    public void linksAndSslErrors() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // An address on the app's own site stays in the WebView, shown by the false result.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://dealers.example/app")));
        // A maps link is taken out of the WebView and handed to an ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://www.google.com/maps/dir/?api=1&destination=1,2")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")));
        List<String> answers = new ArrayList<>();
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void cancel() { answers.add("cancel"); }
        }, null);
        assertEquals(List.of("cancel"), answers);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    @Test
    public void pushTokenIsStoredAndSentForTheStoredUser() throws Exception {
        server.statuses.put(7, "2");
        // Clears every stored value and leaves only user 7, so the token must be sent for that id.
        app.getSharedPreferences("mcddealer_prefs", 0).edit().clear().putInt("user_id", 7).commit();
        // A blank token is ignored, and nothing is stored for it.
        new TaskHandler(0, activity).invoke("   ");
        assertFalse(app.getSharedPreferences("mcddealer_prefs", 0).contains("fcm_token"));
        new TaskHandler(0, activity).invoke("tok-1");
        assertEquals("tok-1", app.getSharedPreferences("mcddealer_prefs", 0).getString("fcm_token", ""));
        // The token reaches the server off the test thread, so this polls up to 50 × 50 ms = 2.5 s
        // for the server to record it.
        for (int i = 0; i < 50 && !server.tokens.containsKey(7); i++) {
            Thread.sleep(50);
        }
        assertEquals("tok-1", server.tokens.get(7));
    }
}
