/*
 * Shows custom popups for map markers. It picks one of two layouts by the marker's tag and fills
 * the layout's text views from the InfoWindow that Constants.infoWindowMap holds for that marker.
 * A tag equal to "CAR_MARKER" gives the car layout with two strings; any other tag, or none, gives
 * the stop layout with four.
 */
package com.drabeza.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.drabeza.R;
import com.drabeza.model.InfoWindow;
import com.drabeza.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomCarInfoWindow implements GoogleMap.InfoWindowAdapter
{
    /**
     * Must be an Activity, because both branches cast it to one to get its layout inflater.
     */
    private Context context;
    public CustomCarInfoWindow(Context context) {
        this.context = context;
    }

    @Override public View getInfoWindow(Marker marker) {
        Object marker_type = marker.getTag();
        View view=null;
        // An entry must be stored for the marker before its popup opens, since both branches read
        // its strings.
        InfoWindow infoWindow=Constants.infoWindowMap.get(marker);

        if (marker_type != null && marker_type.equals("CAR_MARKER")) {
            view = ((Activity)context).getLayoutInflater().inflate(R.layout.car_info_window, null);
            TextView carNumber= view.findViewById(R.id.id_car);
            TextView carSpeed= view.findViewById(R.id.time);
            // The font is loaded from the app assets on every call, and only the second text gets
            // it here.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(),"SF_Pro_Display_Regular.ttf");
            carSpeed.setTypeface(typeface);

            carNumber.setText(infoWindow.getStr1());
            carSpeed.setText(infoWindow.getStr2());

        }
        else
        {
            view= ((Activity)context).getLayoutInflater().inflate(R.layout.stop_info_window, null);
            TextView totalTime= view.findViewById(R.id.total_time);
            TextView stopTime= view.findViewById(R.id.id_time_start);
            TextView resumeTime= view.findViewById(R.id.id_time_end);
            TextView address= view.findViewById(R.id.id_address);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(),"SF_Pro_Display_Regular.ttf");
            stopTime.setTypeface(typeface);
            resumeTime.setTypeface(typeface);
            address.setTypeface(typeface);

            // The stop strings go in order: the first to total time, then start time, end time and
            // address.
            totalTime.setText(infoWindow.getStr1());
            stopTime.setText(infoWindow.getStr2());
            resumeTime.setText(infoWindow.getStr3());
            address.setText(infoWindow.getStr4());

        }
        return view;
    }

    /**
     * The map does not fall back to this method, because getInfoWindow returns a view on every
     * call.
     */
    @Override public View getInfoContents(Marker marker) {
        return null;
    }


}
