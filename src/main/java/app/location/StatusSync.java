package app.location;

import android.content.Context;

import com.selvaren.express.R;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the back end for the stored dealer's status.
 */
public final class StatusSync {
    public static final OkHttpClient client = TokenSender.client;

    /**
     * Blocks, so it runs off the main thread. An HTTP error or a body without status throws.
     */
    public static String fetchStatus(Context context) throws IOException, org.json.JSONException {
        int userId = context.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getInt("user_id", 0);
        Request request = new Request.Builder()
                .url(context.getString(R.string.backend_url) + "dealer/status?user_id=" + userId)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return new JSONObject(response.body().string()).getString("status");
        }
    }
}
