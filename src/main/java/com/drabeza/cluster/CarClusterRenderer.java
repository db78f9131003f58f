/*
 * Draws vehicles on the map through the clustering library. Each single item becomes a bitmap
 * built from an inflated layout that shows the item's icon, rotated by its angle, together with
 * its title text. Groups of seven or more items are drawn as clusters in one fixed color, labeled
 * with their exact size, while smaller groups show each vehicle separately.
 */
package com.drabeza.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class CarClusterRenderer extends DefaultClusterRenderer<CarCluster> {
    private Context context;

    public CarClusterRenderer(Context context, GoogleMap map, ClusterManager<CarCluster> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(CarCluster item, MarkerOptions markerOptions) {
        // The icon is rotated first and then placed into the layout, so the whole marker bitmap is
        // rebuilt each time an item is rendered.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(rotateCarIcon(item.getIconBitmap(), item.getAngle()), item.getTitle())));
        // Centers the marker on the item's position instead of the default bottom-center anchor.
        markerOptions.anchor(0.5f,0.5f);
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<CarCluster> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f,0.5f);
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // A group of six is drawn as six separate markers; at seven, the items merge into one
        // cluster.
        return cluster.getSize() >= 7;
    }

    @Override
    protected void onClusterItemRendered(CarCluster clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
    }

    @Override
    protected int getBucket(Cluster<CarCluster> cluster) {

        // Each distinct size is its own bucket, so a cluster of 12 gets the label "12" from
        // getClusterText rather than a rounded range.
        return cluster.getSize();
    }

    @Override
    protected String getClusterText(int bucket) {
        return String.valueOf(bucket);
    }

    @Override
    protected int getColor(int clusterSize) {
        return Color.parseColor("#1288C8");
    }

    private Bitmap getMarkerBitmapFromView(Bitmap iconCar, String vehicleId) {

        View customMarkerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custome_marker, null);
        ImageView profileImage = customMarkerView.findViewById(R.id.profile_image);
        TextView plateId = customMarkerView.findViewById(R.id.plate_id);
        profileImage.setImageBitmap(iconCar);
        plateId.setText(vehicleId);
        // Measuring with no constraints lets the layout take its natural size. Measure and layout
        // must run before createBitmap, which rejects a zero width or height.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable drawable = customMarkerView.getBackground();
        // The background is drawn first so that the view's content paints over it.
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * To Create rotated bitmap of given source bitmap at given angle
     */
    private Bitmap rotateCarIcon(Bitmap source, float angle)
    {
        final int w = source.getWidth();
        final int h = source.getHeight();
        // The output keeps the source's width and height, so any corner that rotates outside those
        // bounds is cut off.
        Bitmap bitmapRotated = Bitmap.createBitmap( w, h, source.getConfig());

        Canvas canvas = new Canvas(bitmapRotated);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        // The pivot is the center found by integer division; for example, a 41 by 30 icon turns
        // around point 20, 15.
        matrix.setRotate(angle, (source.getWidth() / 2), source.getHeight() / 2);
        canvas.drawBitmap(source, matrix, paint);

        return bitmapRotated;
    }
}
