/*
 * Callback for a tapped row, given its view and adapter position.
 */
package com.privalio.gpstracking.Listener;

import android.view.View;

public interface RecyclerViewClickListener {
    void onClick(View view, int position);
}
