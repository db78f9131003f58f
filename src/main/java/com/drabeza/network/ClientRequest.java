/*
 * Each public method picks a URL and a type tag, then hands them to get or post. These build an
 * OkHttp Request whose URL has gone through resolve, and send enqueues it on one shared client.
 * OkHttp answers on its own threads, so send posts every outcome to the main looper. The observer
 * gets either the raw body with the tag, or a failure text: the exception message, the body's JSON
 * message, or the HTTP status text.
 */
package com.drabeza.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's requests to the tracking server with OkHttp, asynchronously, and hands each
 * answer to the observer on the main thread. When the system property tracking.server is set
 * (for example http://127.0.0.1:8089), every request goes to that server with its path and query
 * kept.
 */
public class ClientRequest {
    private static final String BASE_URL = "https://tracking.example/rest/api/v2";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * The client is static, so every ClientRequest shares one connection pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final IOkHttpObserver observer;
    /**
     * The handler is bound to the main looper, so observer callbacks may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Answers can arrive in any order, so the type tag is how one observer tells which request an
     * answer belongs to.
     */
    public interface IOkHttpObserver {
        void onSuccess(String response, String type);

        void onFailed(String message);
    }

    public ClientRequest(Context context, IOkHttpObserver observer) {
        this.observer = observer;
    }

    public void login(String userName, String password, String json) {
        post(BASE_URL + "/auth/login", json, "JSON_TYPE_LOGIN");
    }

    public void changePassword(String json) {
        post(BASE_URL + "/auth/changePassword", json, "JSON_TYPE_CHANGE_PASSWORD");
    }

    /**
     * Callers pass a complete URL here, as they do for the list, track, trip and stop calls. Only
     * the auth and per-vehicle calls build their URL from BASE_URL.
     */
    public void getUserInfo(String url) {
        get(url, "JSON_TYPE_INFO");
    }

    public void getAllVehicle(String url) {
        get(url, "JSON_TYPE_LIST");
    }

    public void getVehicleInfo(String vehicleId) {
        get(BASE_URL + "/vehicle/" + vehicleId + "/info", "JSON_TYPE_VEHICLE_INFO");
    }

    public void getVehicleStateInfo(String vehicleId) {
        get(BASE_URL + "/vehicle/" + vehicleId + "/state", "JSON_TYPE_VEHICLE_STATE");
    }

    public void getTrack(String url) {
        get(url, "JSON_TYPE_TRACK");
    }

    public void getTrip(String url) {
        get(url, "JSON_TYPE_TRIP");
    }

    public void getStop(String url) {
        get(url, "JSON_TYPE_STOP");
    }

    private void get(String url, String type) {
        send(new Request.Builder().url(resolve(url)).get().build(), type);
    }

    private void post(String url, String json, String type) {
        send(new Request.Builder().url(resolve(url)).post(RequestBody.create(json, JSON)).build(), type);
    }

    static String resolve(String url) {
        String server = System.getProperty("tracking.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    private void send(Request request, String type) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage may be null, and String.valueOf turns that into the text "null", so
                // onFailed is never passed null.
                mainHandler.post(() -> observer.onFailed(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, and it must be read before the close
                // below. The posted lambdas therefore get the String and not the response.
                String body = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    mainHandler.post(() -> observer.onSuccess(body, type));
                } else {
                    String message = response.message();
                    // An error answer whose body is {"message":"Invalid username or password"}
                    // reports that text. A body that is not JSON, or has no such key, keeps the
                    // status text.
                    try {
                        message = new JSONObject(body).getString("message");
                    } catch (Exception e) {
                        // the body carries no message: the HTTP status text stands
                    }
                    // message is reassigned above, so a lambda cannot capture it; the copy is
                    // effectively final.
                    String failure = message;
                    mainHandler.post(() -> observer.onFailed(failure));
                }
                // Closing the response hands its connection back to the shared client's pool.
                response.close();
            }
        });
    }
}
