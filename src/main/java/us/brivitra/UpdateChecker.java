package us.brivitra;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a JSON document and reports true only when its "hash2" field equals the MD5 hex of the
 * fixed string "1.0.2".
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String BASE_URL = System.getProperty("update.url", "https://updates.example/rankings?v=");

    private UpdateCheckCallback callback;

    public UpdateChecker(UpdateCheckCallback callback) {
        this.callback = callback;
    }

    public void checkForUpdate() {
        // A random UUID makes each URL unique, so no cache can answer the request.
        String uniqueUrl = BASE_URL + UUID.randomUUID().toString();
        FetchDataTask task = new FetchDataTask();
        task.execute(uniqueUrl);
    }

    private class FetchDataTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            OkHttpClient client = createOkHttpClient();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            // try-with-resources closes the response on every path.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Request failed with status code: " + response.code());
                    return false;
                }

                if (response.body() != null) {
                    String data = response.body().string();
                    // A missing "hash2" or a non-object document throws. The general catch below
                    // handles it, and the result is false.
                    String extractedHash = JsonParser.parseString(data).getAsJsonObject().get("hash2").getAsString();
                    String currentHash = md5("1.0.2");

                    // The comparison is case-sensitive. md5 emits lowercase hex, so the server
                    // value must be lowercase to match.
                    return currentHash != null && currentHash.equals(extractedHash);
                } else {
                    Log.e(TAG, "Response body is null");
                }
            } catch (IOException e) {
                Log.e(TAG, "IO Error during HTTP request", e);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "Error parsing JSON", e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error", e);
            }

            // Every failure ends here, and false sends MainActivity into the Egret flow.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean shouldStartUnity) {
            if (callback != null) {
                callback.onUpdateCheckCompleted(shouldStartUnity);
            }
        }

        // 使用系统默认的证书校验
        private OkHttpClient createOkHttpClient() {
            return new OkHttpClient.Builder()
                    .build();
        }

        /**
         * Returns lowercase hex, two digits per byte, which is 32 characters for the 16-byte
         * digest. It returns null if MD5 is unavailable, which makes the check false.
         */
        private String md5(String input) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] messageDigest = md.digest(input.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (byte b : messageDigest) {
                    hexString.append(String.format("%02x", b));
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "MD5 algorithm not found", e);
                return null;
            }
        }
    }
}
