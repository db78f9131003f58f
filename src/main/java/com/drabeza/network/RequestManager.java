/*
 * Starts network calls for login, user and vehicle data, and the track, trip and stop reports.
 * Each call creates a new ClientRequest and hands it the context and observer given at
 * construction. Some methods pass their argument straight through, while the report methods first
 * fill in a URL template.
 */
package com.drabeza.network;

import android.content.Context;

public class RequestManager {
    private Context context;
    private ClientRequest.IOkHttpObserver observer;

    public RequestManager(Context context, ClientRequest.IOkHttpObserver observer) {
        this.context = context;
        this.observer = observer;
    }

    public ClientRequest getClientRequest(){
        return new ClientRequest(context,observer);
    }

    public void login(String userName, String password, String json){
        ClientRequest req = getClientRequest();
        req.login(userName,password,json);
    }

    public void changePassword(String json){
        ClientRequest req = getClientRequest();
        req.changePassword(json);
    }

    public void getUserInfo(String url){
        ClientRequest req = getClientRequest();
        req.getUserInfo(url);
    }

    public void getAllVehicleData(){
        String url = "https://tracking.example/rest/api/v2/vehicle/logRecent";
        ClientRequest req = getClientRequest();
        req.getAllVehicle(url);
    }

    public void getVehicleInfo(String vehicleId){
        ClientRequest req = getClientRequest();
        req.getVehicleInfo(vehicleId);
    }

    public void getVehicleStateInfo(String vehicleId){
        ClientRequest req = getClientRequest();
        req.getVehicleStateInfo(vehicleId);
    }

    public void getTrack(String vehicleId, String from, String to){
        String url = "https://tracking.example/rest/api/v2/report/vehicleId/track/range?from=start&to=stop_";
        // Placeholders are replaced in order with String.replace, which swaps every match. For
        // vehicle "V1", from "100" and to "200", this gives
        // .../report/V1/track/range?from=100&to=200. An id or from value that contains start or
        // stop_ would itself be rewritten by the later replacements.
        url = url.replace("vehicleId", vehicleId).replace("start", from).replace("stop_", to);
        ClientRequest req = getClientRequest();
        req.getTrack(url);
    }

    public void getTrip(String vehicleId, String from, String to){
        String url = "https://tracking.example/rest/api/v2/report/vehicleId/trip/range?from=start&to=stop_";
        url = url.replace("vehicleId", vehicleId).replace("start", from).replace("stop_", to);
        ClientRequest req = getClientRequest();
        req.getTrip(url);
    }

    public void getStop(String vehicleId, String from, String to){
        // The end placeholder is stop_ rather than stop, so the /stop/ path segment in this URL is
        // left untouched.
        String url = "https://tracking.example/rest/api/v2/report/vehicleId/stop/range?from=start&to=stop_";
        url = url.replace("vehicleId", vehicleId).replace("start", from).replace("stop_", to);
        ClientRequest req = getClientRequest();
        req.getStop(url);
    }
}
