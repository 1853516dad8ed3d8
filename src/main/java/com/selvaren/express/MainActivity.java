/*
 * Hosts the dealer web app in a WebView with script, DOM storage and cookies on, and bridges it to
 * Android through methods reachable as window.Android: they save the session and start or stop
 * LocationForegroundService, or open the two navigation activities. The activity also answers the
 * page's file inputs from the camera or gallery and its camera and microphone requests, and on
 * creation asks for foreground and then background location. Each pending field holds one request
 * while a permission dialog is open, and the launcher callbacks and deliverFiles clear them.
 */
package com.selvaren.express;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.location.ChromeClient;
import app.location.DialogClickListener;
import app.location.TaskHandler;
import app.location.WebClient;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: a WebView holding the dealer web app. The page hands the session over through the
 * "Android" JavaScript interface, which also opens the two navigation screens.
 */
public final class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    public FrameLayout loadingFrame;
    public FrameLayout webFrame;
    public WebView webView;

    /**
     * Not set in this class; deliverFiles reads it and clears it, so each callback gets at most
     * one answer.
     */
    public ValueCallback<Uri[]> webFilePathCallback;
    /**
     * Content URI of the temp file the camera writes into; it stands in for the result when the
     * camera returns no data, and it is cleared after each delivery.
     */
    public Uri webCameraImageUri;
    public Intent pendingCameraIntent;
    /**
     * Holds the page's request while the system dialog for the permissions it lacks is open.
     */
    private PermissionRequest pendingPermissionRequest;

    // A cancel answers null; a camera shot comes back without data and answers webCameraImageUri.
    public final ActivityResultLauncher<Intent> webFileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Example: a gallery pick returns RESULT_OK with a data URI and yields that one
                // URI; a camera shot with EXTRA_OUTPUT returns no data and falls back to
                // webCameraImageUri; anything else delivers null, which still answers the page.
                Uri[] uris = null;
                if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                    uris = new Uri[]{result.getData().getData()};
                } else if (result.getResultCode() == RESULT_OK && webCameraImageUri != null) {
                    uris = new Uri[]{webCameraImageUri};
                }
                deliverFiles(uris);
            });

    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The intent is taken and cleared before either branch so that a later grant
                // cannot relaunch it; a refusal answers the page with null so its file input is
                // not left waiting.
                Intent intent = pendingCameraIntent;
                pendingCameraIntent = null;
                if (granted && intent != null) {
                    webFileChooserLauncher.launch(intent);
                } else {
                    deliverFiles(null);
                }
            });

    private final ActivityResultLauncher<String[]> pagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                PermissionRequest request = pendingPermissionRequest;
                pendingPermissionRequest = null;
                if (request != null) {
                    // An empty map means the dialog was dismissed. Example: CAMERA granted but
                    // RECORD_AUDIO refused still denies the whole page request.
                    answerPermissionRequest(request, results.isEmpty() || results.containsValue(false));
                }
            });

    /**
     * The outcome is not checked here; explainBackgroundLocation tests fine location itself and
     * returns if it is still missing.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), results -> explainBackgroundLocation());

    /**
     * Only logs the outcome; a refusal changes nothing else.
     */
    private final ActivityResultLauncher<String> backgroundPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> Log.d(TAG, "Ubicación en segundo plano: " + granted));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadingFrame = findViewById(R.id.loadingFrame);
        webFrame = findViewById(R.id.webFrame);
        webView = findViewById(R.id.webView);

        // Script, storage, cookies and both clients are set before the bridge is added and the URL
        // loaded, so the first page load already runs with them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are switched on per WebView, while the CookieManager store is shared
        // by the whole app.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        // Only methods marked @JavascriptInterface can be called from page script, and they run on
        // a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(this, "Android");
        // The web frame is INVISIBLE rather than GONE, so it keeps its layout size while the page
        // loads behind the loading frame.
        loadingFrame.setVisibility(View.VISIBLE);
        webFrame.setVisibility(View.INVISIBLE);
        webView.loadUrl(getString(R.string.webapp_url));

        // FirebaseMessaging.getInstance throws when Firebase is not initialized; catching that
        // lets the rest of onCreate, including the location requests, go on.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> new TaskHandler(0, this).invoke(token))
                    .addOnFailureListener(e -> Log.e(TAG, "FCM token error", e));
        } catch (Exception e) {
            Log.e(TAG, "FirebaseMessaging no disponible", e);
        }
        requestLocationPermissions();
    }

    private void requestLocationPermissions() {
        // Foreground location is asked for first because the platform grants background location
        // only on top of foreground access; either way the flow ends in explainBackgroundLocation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        } else {
            explainBackgroundLocation();
        }
    }

    // From API 29 background location is its own grant; the dialog says why before asking.
    private void explainBackgroundLocation() {
        // Returns without a dialog below API 29, while fine location is still missing, or when
        // background access is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        DialogClickListener listener = new DialogClickListener(this);
        new AlertDialog.Builder(this)
                .setTitle("Ubicación en segundo plano")
                .setMessage("Para seguir tus entregas con la app cerrada, permite la ubicación \"Todo el tiempo\".")
                .setPositiveButton("Permitir", listener)
                .setNegativeButton("Ahora no", listener)
                .show();
    }

    /**
     * Every click dismisses the dialog; only the positive button, and only on API 29 or later,
     * launches the background location request.
     */
    public static void onDialogClick(MainActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    /**
     * Hides one frame with GONE, which frees its space, and shows the other; the argument order
     * decides which way the swap goes.
     */
    public static void toggleFrames(FrameLayout hidden, FrameLayout shown) {
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
    }

    public void persistWebViewCookies() {
        // flush writes the cookies held in memory to storage, so the page session outlives the
        // process.
        CookieManager.getInstance().flush();
    }

    // ---------- File upload ----------
    public Intent buildCameraIntent() {
        try {
            // The result of mkdirs is ignored; if the folder cannot be made, createTempFile throws
            // and the method returns null.
            File dir = new File(getCacheDir(), "camera");
            dir.mkdirs();
            File photo = File.createTempFile("web_", ".jpg", dir);
            // The authority has to match a FileProvider whose paths cover cache/camera; otherwise
            // getUriForFile throws IllegalArgumentException and null is returned.
            webCameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, webCameraImageUri);
            // These flags let the camera app write the photo into this URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Exception e) {
            Log.e(TAG, "buildCameraIntent error", e);
            webCameraImageUri = null;
            // Cleared so that a later result cannot fall back to a file that was never set up.
            return null;
        }
    }

    // CAMERA is asked first when missing; the intent waits in pendingCameraIntent meanwhile.
    public void launchWebCameraIntent(Intent intent) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            webFileChooserLauncher.launch(intent);
        } else {
            pendingCameraIntent = intent;
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    public Intent buildGalleryIntent() {
        // CATEGORY_OPENABLE limits the pick to images that can be opened as a stream, and the
        // choice comes back as the result's data URI.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    private void deliverFiles(Uri[] uris) {
        // The callback is read and cleared before it is called, so a second delivery for the same
        // chooser does nothing, and the camera URI is reset each time.
        ValueCallback<Uri[]> callback = webFilePathCallback;
        webFilePathCallback = null;
        webCameraImageUri = null;
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
    }

    // ---------- Page permission requests ----------
    // Video needs CAMERA and audio RECORD_AUDIO; what the app lacks is asked for, then answered.
    public void answerPermissionRequest(PermissionRequest request) {
        ArrayList<String> missing = new ArrayList<>();
        // Resources other than video and audio map to no permission and need no app grant.
        // Example: a request for video and audio while only CAMERA is held leaves RECORD_AUDIO in
        // missing.
        for (String resource : request.getResources()) {
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
            if (permission != null && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // With nothing missing, the request is granted at once without a dialog.
            answerPermissionRequest(request, false);
        } else {
            pendingPermissionRequest = request;
            pagePermissionLauncher.launch(missing.toArray(new String[0]));
        }
    }

    private void answerPermissionRequest(PermissionRequest request, boolean refused) {
        if (refused) {
            request.deny();
        } else {
            // Grants every resource the page asked for; there is no partial grant.
            request.grant(request.getResources());
        }
    }

    // ---------- The page's JavaScript interface ----------
    @JavascriptInterface
    public void saveSession(int userId, String status) {
        // apply writes to disk later but updates the in-memory preferences at once, so the service
        // started next reads the new user id and status in the same process.
        getSharedPreferences("mcddealer_prefs", MODE_PRIVATE).edit().putInt("user_id", userId).putString("status", status).apply();
        Intent intent = new Intent(this, LocationForegroundService.class);
        intent.setAction(LocationForegroundService.ACTION_REEVALUATE_LOCATION_MODE);
        // A service started this way has to call startForeground soon, which its onStartCommand
        // does before anything else.
        ContextCompat.startForegroundService(this, intent);
    }

    @JavascriptInterface
    public void logout() {
        // With user_id gone, a later start of the service reads 0 and stops; stopService ends the
        // running one, and its onDestroy stops its loops.
        getSharedPreferences("mcddealer_prefs", MODE_PRIVATE).edit().remove("user_id").remove("status").apply();
        stopService(new Intent(this, LocationForegroundService.class));
    }

    @JavascriptInterface
    public void openNavigation(String orderNumber, String destLat, String destLng) {
        // The coordinates pass through as the strings the page gave; nothing here parses or checks
        // them.
        startActivity(new Intent(this, NavigationActivity.class)
                .putExtra("order_number", orderNumber)
                .putExtra("dest_lat", destLat)
                .putExtra("dest_lng", destLng));
    }

    @JavascriptInterface
    public void openInAppNavigation(String destLat, String destLng, String originLat, String originLng) {
        // Same as openNavigation, but with an origin and without an order number.
        startActivity(new Intent(this, InAppNavigationActivity.class)
                .putExtra("dest_lat", destLat)
                .putExtra("dest_lng", destLng)
                .putExtra("origin_lat", originLat)
                .putExtra("origin_lng", originLng));
    }
}
