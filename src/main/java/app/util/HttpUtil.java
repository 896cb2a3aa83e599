package app.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the catalog API. Its answers are the JSON text encrypted with AES/CBC/PKCS5Padding
 * under the protocol's fixed key and IV, then Base64-encoded.
 *
 * When the system property webcams.api is set (e.g. http://127.0.0.1:8089), every request goes to
 * that base in place of the scheme and host of its URL.
 */
public final class HttpUtil {

    public enum DecodeMode { AES }

    static final byte[] KEY = "cyvarix-webcams!".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "catalog-api-iv16".getBytes(StandardCharsets.US_ASCII);

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
    }

    /**
     * The decoded answer, or null when the request or the decoding fails.
     */
    public static String fetch(Context context, String url, DecodeMode mode) {
        Request request = new Request.Builder().url(route(url)).header("Cache-Control", "no-cache").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return decode(response.body().string(), mode);
        } catch (Exception e) {
            Log.e("___HttpUtil", "fetch " + url, e);
            return null;
        }
    }

    static String decode(String body, DecodeMode mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(Base64.decode(body.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * The app's package, version and language, e.g. "package=com.x&version=1.0&lang=en".
     */
    public static String buildStatsParams(Context context) {
        String version = "";
        try {
            version = AppVersion.getVersionName(context);
        } catch (Exception e) {
            Log.e("___HttpUtil", "buildStatsParams", e);
        }
        return "package=" + urlEncode(context.getPackageName()) + "&version=" + urlEncode(version) + "&lang=" + urlEncode(LocaleHelper.getLanguage());
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reports one event to the API's stats address on its own thread.
     */
    public static void sendStats(Context context, String event) {
        final String url = "https://api.catalog.example/stats.php?event=" + urlEncode(event) + "&" + buildStatsParams(context);
        new Thread() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(route(url)).build();
                try (Response response = client.newCall(request).execute()) {
                    response.body().string();
                } catch (Exception e) {
                    Log.e("___HttpUtil", "sendStats " + url, e);
                }
            }
        }.start();
    }

    static String route(String url) {
        String base = System.getProperty("webcams.api");
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "/" : url.substring(path));
    }
}
