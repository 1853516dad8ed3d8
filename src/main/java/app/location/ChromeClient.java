/*
 * Serves as the WebChromeClient for a MainActivity, answering page permission requests and file
 * inputs. onShowFileChooser stores the WebView callback on the activity and then takes one of
 * three routes. It launches a camera intent when the page accepts images and allows capture, a
 * gallery chooser for other image requests, or the WebView's own chooser intent for other types.
 * The activity's webFilePathCallback, webCameraImageUri and pendingCameraIntent are state shared
 * with the activity, and this method resets them before each launch.
 */
package app.location;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selvaren.express.MainActivity;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // The request is handed to an ActionTask run on the UI thread, not handled on the calling
        // thread.
        this.activity.runOnUiThread(new ActionTask(2, permissionRequest, this.activity));
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        String acceptTypesText = null;
        MainActivity mainActivity = this.activity;
        try {
            // A chooser still waiting on its callback is answered with null first, so no earlier
            // request is left unanswered when the new callback replaces it. Errors from that call
            // are ignored.
            ValueCallback previousCallback = mainActivity.webFilePathCallback;
            if (previousCallback != null) {
                previousCallback.onReceiveValue(null);
            }
        } catch (Exception unused) {
        }
        mainActivity.webFilePathCallback = valueCallback;
        mainActivity.webCameraImageUri = null;
        mainActivity.pendingCameraIntent = null;
        String[] acceptTypes;
        if (fileChooserParams != null && (acceptTypes = fileChooserParams.getAcceptTypes()) != null) {
            // accept types joined with ","
            StringBuilder builder = new StringBuilder();
            int count = 0;
            for (String acceptType : acceptTypes) {
                if (++count > 1) {
                    builder.append(",");
                }
                builder.append(acceptType);
            }
            acceptTypesText = builder.toString();
        }
        // Example: accept types {"image/png", "image/jpeg"} join to "image/png,image/jpeg", which
        // contains "image", so wantsImage is true. No params or no types give an empty string, and
        // a blank string also counts as an image request.
        String lowerCase = acceptTypesText != null ? acceptTypesText.toLowerCase(Locale.ROOT) : null;
        if (lowerCase == null) {
            lowerCase = "";
        }
        boolean wantsImage = StringsKt.isBlank(lowerCase) || StringsKt.contains(lowerCase, "image", false) || StringsKt.contains(lowerCase, "*/*", false);
        boolean captureEnabled = fileChooserParams != null && fileChooserParams.isCaptureEnabled();
        if (wantsImage && captureEnabled) {
            Intent cameraIntent = mainActivity.buildCameraIntent();
            if (cameraIntent != null) {
                mainActivity.launchWebCameraIntent(cameraIntent);
                return true;
            }
        }
        // The gallery intent is built here even for non-image types. For those it is the fallback
        // when createIntent returns null.
        Intent intent = mainActivity.buildGalleryIntent();
        if (wantsImage) {
            mainActivity.webFileChooserLauncher.launch(Intent.createChooser(intent, "Seleccionar imagen"));
            return true;
        }
        try {
            Intent webViewIntent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
            mainActivity.webFileChooserLauncher.launch(webViewIntent != null ? webViewIntent : intent);
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "onShowFileChooser fallback error", e);
            ValueCallback pendingCallback = mainActivity.webFilePathCallback;
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null);
            }
            mainActivity.webFilePathCallback = null;
            return false;
        }
    }
}
