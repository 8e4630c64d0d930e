/*
 * Sends an image and endpoint-specific parameters to a remote editing service and hands the parsed
 * JSON reply to a listener. Subclasses call the package-private imageEditing with their own
 * Endpoint, which starts a new RequestImageEditingTask. The task first obtains a Firebase App
 * Check token, then on its executor submits the multipart POST built by requestImageEditing and
 * blocks on the returned Future. Token errors, network errors, non-200 replies and parse errors
 * all reach the listener as onFailure(-1); only a non-null JSON object reaches onSuccess.
 * getOutputUrls then pulls result links out of that object.
 */
package com.brisavel.imageediting;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.gson.Gson;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ImageEditing {
    /**
     * Appended directly to the server base URL, so the full address is getServer() followed by
     * this name with no separator added.
     */
    private static String function = "imageEditing";

    /**
     * Its name is sent as the "endpoint" form field; each subclass holds one static instance.
     */
    static class Endpoint {
        String endpoint;
        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getName() {
            return endpoint;
        }
    }

    /**
     * Carries no fields itself; Gson serializes the runtime subclass, so each field name becomes a
     * JSON key, and fields left null are left out by Gson's default settings.
     */
    public static class Params {

    }

    /**
     * onSuccess runs inside a try block in execute, so an exception it throws is followed by
     * onFailure(-1) for the same request.
     */
    public interface OnRequestImageEditingListener {
        void onSuccess(JSONObject dataObject) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;
        void onFailure(int statusCode);
    }

    /**
     * Reads "output" first and falls back to "future_links" only when "output" is an empty array,
     * e.g. {"output":[],"future_links":["a","b"]} gives ["a","b"]. A missing "output" key, or a
     * missing fallback key, returns null.
     */
    public static String[] getOutputUrls(JSONObject dataObject) {
        try {
            JSONArray output = dataObject.getJSONArray("output");
            String[] result = new String[output.length()];
            for (int i = 0; i < output.length(); i++) {
                result[i] = output.getString(i);
            }
            if (result.length == 0) {
                JSONArray future_links = dataObject.getJSONArray("future_links");
                result = new String[future_links.length()];
                for (int i = 0; i < future_links.length(); i++) {
                    result[i] = future_links.getString(i);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call builds its own task and therefore its own thread pool.
     */
    static void imageEditing(boolean bypassVerification, FrameworkAppsPurchase frameworkAppsPurchase, OnRequestImageEditingListener onRequestImageEditingListener, Endpoint endpoint, File file, Params params) {
        new RequestImageEditingTask().execute(bypassVerification, endpoint, file, params, frameworkAppsPurchase, onRequestImageEditingListener);
    }

    static class Param {
        private String key;
        private String value;
        Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    static class RequestImageEditingTask {
        private ExecutorService executorService;
        private FrameworkAppsPurchase.PurchaseVerificationListener listener;

        RequestImageEditingTask() {
            // Cached, so the token listener waits on one thread while the request runs on another.
            this.executorService = Executors.newCachedThreadPool();
        }

        /**
         * Returns at once; on success the listener is called from a pool thread, not the caller's
         * thread. Passing false lets Firebase reuse a cached token while it is still valid.
         */
        public void execute(boolean bypassVerification, Endpoint endpoint, File file, Params params, FrameworkAppsPurchase frameworkAppsPurchase, OnRequestImageEditingListener onRequestImageEditingListener) {

            // Get a new app check token
            FirebaseAppCheck.getInstance().getAppCheckToken(false)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // An error occurred when the SDK tried to obtain a token.
                            onRequestImageEditingListener.onFailure(-1);
                        }
                    })
                    .addOnSuccessListener(executorService, new OnSuccessListener<AppCheckToken>() {
                        @Override
                        public void onSuccess(AppCheckToken appCheckToken) {
                            String firebaseToken = appCheckToken.getToken();

                            // Request the image editing
                            Future<JSONObject> future = requestImageEditing(bypassVerification, endpoint, file, params, frameworkAppsPurchase, firebaseToken);

                            try {
                                // Get the return data object from the image editing API
                                JSONObject result = future.get();

                                if (result != null) {
                                    onRequestImageEditingListener.onSuccess(result);
                                } else {
                                    onRequestImageEditingListener.onFailure(-1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                onRequestImageEditingListener.onFailure(-1);
                            }
                            // Runs after the result has been delivered, so the request task is
                            // already finished and the pool's threads can end.
                            executorService.shutdown();
                        }
                    });
        }

        /**
         * Reads the subscription data on the calling thread, then builds and sends the request on
         * another pool thread. The Future yields the parsed reply, or null for any failure.
         */
        public Future<JSONObject> requestImageEditing(boolean bypassVerification, Endpoint endpoint, File file, Params params, FrameworkAppsPurchase frameworkAppsPurchase, String appCheckToken) {
            String originalJSON = frameworkAppsPurchase.getSubscriptionOriginalJSON();
            String signature = frameworkAppsPurchase.getSubscriptionSignature();

            // Only the JSON is replaced; the subscription signature is still sent unchanged.
            if (bypassVerification) {
                originalJSON = "{\"rewarded\":true}";
            }

            // The lambda needs an effectively final copy, because originalJSON may be reassigned
            // above.
            String finalOriginalJSON = originalJSON;

            return executorService.submit(() -> {

                // Prepare OkHttpClient for the POST request
                OkHttpClient client;
                try {
                    client = new OkHttpClient.Builder().build();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    // Purchase data sent for verification
                    JSONObject siJSON = null;
                    // When there is no subscription JSON, siJSON stays null, and org.json's put
                    // with a null value drops the "originalJSON" key.
                    if (finalOriginalJSON != null) {
                        siJSON = new JSONObject(finalOriginalJSON);
                    }
                    JSONObject first = new JSONObject();
                    first.put("originalJSON", siJSON);
                    first.put("signature", signature);

                    // Build Request
                    RequestBody requestBody;
                    // Configure the content of the POST request
                    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("purchaseData", first.toString());
                    builder.addFormDataPart("endpoint", endpoint.getName());
                    builder.addFormDataPart("params", new Gson().toJson(params));
                    builder.addFormDataPart("image", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
                    requestBody = builder.build();

                    // Makes the POST request
                    Request request = new Request.Builder()
                            .url(FrameworkAppsPurchase.getServer() + function)
                            .post(requestBody)
                            .addHeader("Content-Type", "multipart/form-data")
                            .addHeader("X-Firebase-AppCheck", appCheckToken)
                            .build();

                    // Try-with-resources closes the response. Any status other than 200 skips the
                    // body and falls through to the final return null.
                    try (Response response = client.newCall(request).execute()) {
                        // Check if the response is successful
                        if (response.code() == 200) {
                            // Create a JSONObject out of the response string
                            String responseBody = response.body().string();
                            // The body must be a JSON object; an array or non-JSON text throws and
                            // yields null.
                            return new JSONObject(responseBody);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return null;
            });
        }
    }
}
