/*
 * Tests ClientRequest and RequestManager against the server of ServerTestBase. The observer queues
 * each callback as a string, "type response" on success or "failed message" on failure, and await
 * takes them off in arrival order.
 */
package com.drabeza.network;

import static org.junit.Assert.*;

import com.drabeza.ServerTestBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** ClientRequest's error path and its redirect to the tracking.server setting. */
public class ClientRequestTest extends ServerTestBase {
    private final List<String> answers = new ArrayList<>();
    private final ClientRequest.IOkHttpObserver observer = new ClientRequest.IOkHttpObserver() {
        public void onSuccess(String response, String type) { answers.add(type + " " + response); }
        public void onFailed(String message) { answers.add("failed " + message); }
    };

    /**
     * Blocks through waitUntil until a callback has arrived, then removes the oldest so later
     * calls see later answers.
     */
    private String await() {
        waitUntil(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void httpErrorsAndNoConnectionReachOnFailed() {
        ClientRequest request = new ClientRequest(app, observer);
        request.getVehicleInfo("99Z-000.00");
        assertEquals("failed Unknown vehicle: 99Z-000.00", await());
        request.changePassword("{\"username\":\"demo\",\"password\":\"wrong\",\"newpassword\":\"x\"}");
        assertEquals("failed Wrong password", await());
        // With the server stopped, the next request cannot connect and must still end in onFailed.
        server.stop();
        new RequestManager(app, observer).getAllVehicleData();
        assertTrue(await().startsWith("failed "));
    }

    @Test
    public void codeUrlsGoToTheSettingWithPathAndQuery() {
        // A 30-second window in epoch seconds; every returned point must fall inside it.
        long to = System.currentTimeMillis() / 1000, from = to - 30;
        new RequestManager(app, observer).getTrack("29C-123.45", "" + from, "" + to);
        String track = await();
        assertTrue(track.startsWith("JSON_TYPE_TRACK "));
        // substring(16) drops "JSON_TYPE_TRACK " (15 characters plus the space) to leave the
        // response body.
        JsonElement data = JsonParser.parseString(track.substring(16)).getAsJsonObject().get("data");
        assertFalse(data.getAsJsonArray().isEmpty());
        for (JsonElement point : data.getAsJsonArray()) {
            long time = point.getAsJsonObject().get("time").getAsLong();
            assertTrue(time >= from && time <= to);
        }
        // The full URL names another host. Getting fixture data back, such as "30G-789.01", shows
        // the request went to the configured server with its path kept.
        new ClientRequest(app, observer).getAllVehicle("http://tracking-server.example/rest/api/v2/vehicle/logRecent");
        assertTrue(await().contains("30G-789.01"));
        System.clearProperty("tracking.server");
        String url = "http://tracking.example/rest/api/v2/report/x/track/range?from=1&to=2";
        // With tracking.server cleared, resolve returns the URL unchanged.
        assertEquals(url, ClientRequest.resolve(url));
    }
}
