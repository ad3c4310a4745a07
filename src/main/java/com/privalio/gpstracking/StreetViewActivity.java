package com.privalio.gpstracking;

import android.net.Uri;

/**
 * Google Street View at the point given by the string extras "latitude" and "longitude", shown in
 * the web page screen.
 */
public class StreetViewActivity extends WebViewActivity {

    @Override
    protected int pageTitle() {
        return R.string.title_street_view;
    }

    @Override
    protected String pageUrl() {
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");

        // "@" is kept as is: https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=lat,lng
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("www.google.com")
                .appendPath("maps")
                .appendEncodedPath("@")
                .appendQueryParameter("api", "1")
                .appendQueryParameter("map_action", "pano")
                .appendQueryParameter("viewpoint", latitude + "," + longitude);
        return builder.build().toString();
    }
}
