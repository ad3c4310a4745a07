// Stand-in for the Google Maps SDK class BitmapDescriptor (keeps what the app gives it, draws nothing).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    // May be null: the app passes whatever bitmap it could build.
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
