package app.location;

import android.content.Context;
import android.util.Log;

import com.selvaren.express.R;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the FCM token of the stored user, and the tracking service's fixes, to the back end.
 * StatusSync shares its client.
 */
public final class TokenSender {
    public static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Sends in the background. Without a stored user nothing is sent; a failure is only logged.
     */
    public static void sendToken(Context context, String token) {
        int userId = context.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getInt("user_id", 0);
        if (userId <= 0) {
            Log.d("TokenSender", "Token guardado; sin sesión no se envía");
            return;
        }
        try {
            post(context, "dealer/token", new JSONObject().put("user_id", userId).put("fcm_token", token));
        } catch (Exception e) {
            Log.e("TokenSender", "Error enviando token", e);
        }
    }

    /**
     * Posts the body as JSON to the back end's path in the background; a failure is only logged.
     */
    public static void post(Context context, String path, JSONObject body) {
        Request request = new Request.Builder()
                .url(context.getString(R.string.backend_url) + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TokenSender", "Error enviando " + path, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("TokenSender", path + ": HTTP " + response.code());
                response.close();
            }
        });
    }
}
