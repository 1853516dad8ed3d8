// The start: runs the app under Robolectric the way a phone would, against the stand-in server. Run through
// stubs/start (see README). Arguments, in order: start=<Activity|Service|Receiver> (default MainActivity),
// action=<intent action>, extra.<name>=<string>, pref.<name>=<string>, prefint.<name>=<int>, grant=<PERMISSION,...>
// (default ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION), server.<user_id>=<status>; then the steps fix=<lat,lng[,accuracy]>,
// tap=<view id>, js=<method>(<args>) (a call of the page's JavaScript interface), wait=<ms>, and again pref*/server.*.
// It prints the screen's visible texts, what TextToSpeech spoke, the started components and what the server got,
// and saves a screenshot to target/phone.png.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneRun {
    private static final String APP = "com.selvaren.express.";
    private Application app;
    private StandInServer server;
    private Activity activity;
    private ServiceController<? extends Service> service;
    private final List<String> started = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(8765);
        try {
            String[] args = System.getProperty("phone.args", "").trim().split("\\s+");
            String start = "MainActivity";
            Intent intent = new Intent();
            String grant = "ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION";
            int i = 0;
            for (; i < args.length && !args[i].isEmpty(); i++) {
                String[] kv = args[i].split("=", 2);
                if (kv[0].equals("start")) start = kv[1];
                else if (kv[0].equals("action")) intent.setAction(kv[1]);
                else if (kv[0].startsWith("extra.")) intent.putExtra(kv[0].substring(6), kv[1]);
                else if (kv[0].equals("grant")) grant = kv[1];
                else if (!setting(kv)) break;
            }
            for (String permission : grant.split(",")) {
                if (!permission.isEmpty()) shadowOf(app).grantPermissions("android.permission." + permission);
            }
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            launch(start, intent);
            loadPages(activity == null ? null : activity.getWindow().getDecorView());
            pump(500);
            for (; i < args.length && !args[i].isEmpty(); i++) {
                String[] kv = args[i].split("=", 2);
                if (setting(kv)) continue;
                switch (kv[0]) {
                    case "fix": fix(kv[1]); break;
                    case "tap": activity.findViewById(app.getResources().getIdentifier(kv[1], "id", app.getPackageName())).performClick(); break;
                    case "js": js(kv[1]); break;
                    case "wait": break;
                    default: throw new IllegalArgumentException("unknown step " + args[i]);
                }
                pump(kv[0].equals("wait") ? Long.parseLong(kv[1]) : 500);
            }
            report();
        } finally {
            server.stop();
        }
    }

    private boolean setting(String[] kv) throws Exception {
        SharedPreferences.Editor prefs = app.getSharedPreferences("mcddealer_prefs", 0).edit();
        if (kv[0].startsWith("pref.")) {
            (kv[1].isEmpty() ? prefs.remove(kv[0].substring(5)) : prefs.putString(kv[0].substring(5), kv[1])).commit();
        } else if (kv[0].startsWith("prefint.")) {
            (kv[1].isEmpty() ? prefs.remove(kv[0].substring(8)) : prefs.putInt(kv[0].substring(8), Integer.parseInt(kv[1]))).commit();
        } else if (kv[0].startsWith("server.")) {
            server.statuses.put(Integer.parseInt(kv[0].substring(7)), kv[1]);
        } else {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void launch(String name, Intent intent) throws Exception {
        Class<?> type = Class.forName(APP + name);
        intent.setComponent(new ComponentName(app, type));
        started.add("start " + name + " " + intent.getExtras() + (intent.getAction() == null ? "" : " " + intent.getAction()));
        if (Activity.class.isAssignableFrom(type)) {
            activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        } else if (Service.class.isAssignableFrom(type)) {
            startService(intent);
        } else {
            app.sendBroadcast(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // Only one service instance is kept: while it exists, each later start intent goes to it
        // whatever component it names, unlike Android, which delivers each intent to the service
        // it names.
        if (service == null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service = Robolectric.buildService(type, intent).create();
        }
        // Every start carries flags 0 and start id 1, unlike Android, which gives each start of a
        // service a new, higher start id.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Lets time pass, as a phone's main thread and its background threads would, and starts or stops the
     * services the app asked for.
     */
    private void pump(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            // Each 100 ms step advances the main looper's clock by 100 ms but lets real threads
            // run only 20 ms, so for 500 ms of app time background threads get about 100 ms,
            // unlike a phone, where both run on one clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                started.add("service " + next.getComponent().getShortClassName() + " " + next.getAction());
                startService(next);
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                started.add("activity " + next.getComponent() + " " + next.getAction() + " " + next.getExtras());
            }
            if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
                started.add("service stopped");
                service.destroy();
                service = null;
            }
        }
    }

    private void fix(String spec) {
        String[] p = spec.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(p[0]));
        location.setLongitude(Double.parseDouble(p[1]));
        location.setAccuracy(p.length > 2 ? Float.parseFloat(p[2]) : 5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void js(String call) throws Exception {
        String name = call.substring(0, call.indexOf('('));
        String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim();
        String[] raw = inner.isEmpty() ? new String[0] : inner.split(",");
        for (Method method : activity.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == raw.length) {
                Object[] values = new Object[raw.length];
                for (int k = 0; k < raw.length; k++) {
                    String v = raw[k].trim().replaceAll("^['\"]|['\"]$", "");
                    values[k] = method.getParameterTypes()[k] == int.class ? Integer.parseInt(v) : v;
                }
                method.invoke(activity, values);
                return;
            }
        }
        throw new IllegalArgumentException("no JavaScript interface method " + call);
    }

    private void report() throws Exception {
        System.out.println("=== started");
        started.forEach(s -> System.out.println("  " + s));
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("=== screen " + activity.getClass().getSimpleName());
            texts(root);
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SupportMapFragment && ((ShadowMaps.ShadowSupportMapFragment) Shadow.extract(fragment)).map != null) {
                    ShadowMaps.ShadowGoogleMap map = Shadow.extract(((ShadowMaps.ShadowSupportMapFragment) Shadow.extract(fragment)).map);
                    System.out.println("  map: camera " + map.camera.target + " zoom " + map.camera.zoom + ", markers " + map.markers.size()
                            + ", polylines " + map.polylines.size() + (map.polylines.isEmpty() ? "" : " "
                            + ((ShadowMaps.ShadowPolyline) Shadow.extract(map.polylines.get(0))).points));
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/phone.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot target/phone.png");
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        System.out.println("=== spoken " + (tts == null ? "[]" : shadowOf(tts).getSpokenTextList()));
        System.out.println("=== alarms " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        System.out.println("=== prefs " + app.getSharedPreferences("mcddealer_prefs", 0).getAll());
        System.out.println("=== server received");
        server.requests.forEach(r -> System.out.println("  " + r));
    }

    /**
     * A WebView runs no page here: the page is fetched from its URL and the WebView's client is told it started
     * and finished, as the WebView would.
     */
    private void loadPages(View view) throws Exception {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            HttpURLConnection connection = (HttpURLConnection) new URL(web.getUrl()).openConnection();
            String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            started.add("WebView loaded " + web.getUrl() + ": HTTP " + connection.getResponseCode() + ", "
                    + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
            shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        } else if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) loadPages(((ViewGroup) view).getChildAt(k));
        }
    }

    private void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("  " + id + ((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) texts(((ViewGroup) view).getChildAt(k));
        }
    }
}
